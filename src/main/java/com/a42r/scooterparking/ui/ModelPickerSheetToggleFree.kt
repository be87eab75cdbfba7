/*
 * Flips the held Boolean state on each call, so two calls restore the starting value.
 */
package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState

internal class ModelPickerSheetToggleFree(
    private val state: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        state.value = state.value.not()
    }
}
