/*
 * Inverts the held Boolean state each time it runs, so an even number of calls restores the
 * starting value.
 */
package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState

internal class ModelPickerSheetTogglePaid(
    private val state: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        state.value = state.value.not()
    }
}
