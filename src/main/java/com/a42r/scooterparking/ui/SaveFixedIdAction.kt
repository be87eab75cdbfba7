package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState

import com.a42r.scooterparking.domain.NormBox

import java.io.File

// Saves the fixed ID for the current photo with the current box, then closes.
internal class SaveFixedIdAction(
    private val vm: ReportViewModel,
    private val current: File,
    private val onClose: () -> Unit,
    private val editing: MutableState<Boolean>,
    private val box: MutableState<NormBox?>,
    private val typed: MutableState<String?>,
) : () -> Unit {
    /**
     * Edit mode ends first, then the box and typed text are read at call time, so saveFixedId gets
     * their latest values before onClose runs. A box dragged after the sheet opened is the one
     * saved.
     */
    override fun invoke() {
        editing.value = false
        vm.saveFixedId(
            current,
            box.value,
            typed.value.orEmpty(),
        )
        onClose()
    }
}
