/*
 * Negates the held Boolean state per call, so calling it twice returns the state to its original
 * value.
 */
package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState

internal class ModelPickerSheetToggleRecommended(
    private val state: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        state.value = state.value.not()
    }
}
