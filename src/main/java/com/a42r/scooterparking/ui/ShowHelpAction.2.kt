package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState

/**
 * Opens help by setting the shared flag; invoking again while already shown changes nothing.
 */
private class ShowHelpAction(
    private val helpState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { helpState.value = true }
}
