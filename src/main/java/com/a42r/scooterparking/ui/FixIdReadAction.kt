package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState

import com.a42r.scooterparking.domain.NormBox

import java.io.File

// Clears the last read value, then re-reads the CURRENT photo within the current box.
internal class FixIdReadAction(
    private val vm: ReportViewModel,
    private val current: File,
    private val readValue: MutableState<String?>,
    private val boxState: MutableState<NormBox?>,
) : () -> Unit {
    override fun invoke() {
        // Cleared before the re-read so the field shows the new result rather than the old typed
        // value.
        readValue.value = null
        vm.fixIdRead(current, boxState.value)
    }
}
