package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState

// Switches the id-fix sheet into its manual-entry state.
internal class StartEditingAction(
    private val editing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The flag only ever turns on here; leaving manual entry happens elsewhere.
        editing.value = true
    }
}
