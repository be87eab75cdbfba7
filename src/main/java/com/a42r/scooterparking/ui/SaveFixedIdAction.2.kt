package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState

import com.a42r.scooterparking.domain.NormBox

import java.io.File

private class SaveFixedIdAction(
    private val vm: ReportViewModel,
    private val current: File,
    private val onClose: () -> Unit,
    private val editing: MutableState<Boolean>,
    private val box: MutableState<NormBox>,
    private val typed: MutableState<String>,
) : () -> Unit {
    /**
     * Edit mode ends first, then the box and typed text are read at call time, so saveFixedId gets
     * their latest values before onClose runs.
     */
    override fun invoke() {
        editing.value = false
        vm.saveFixedId(
            current,
            box.value,
            typed.value,
        )
        onClose()
    }
}
