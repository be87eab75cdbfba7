package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState

import com.a42r.scooterparking.domain.NormBox

import java.io.File

// Saves the fixed ID for the current photo with the current box, then closes.
internal class SaveFixedIdAction(
    private val vm: ReportViewModel,
    private val current: File,
    private val value: String,
    private val onClose: () -> Unit,
    private val boxState: MutableState<NormBox?>,
) : () -> Unit {
    override fun invoke() {
        // The box is read at tap time, not captured, so a box dragged after the sheet opened is
        // the one saved.
        vm.saveFixedId(current, boxState.value, value)
        onClose()
    }
}
