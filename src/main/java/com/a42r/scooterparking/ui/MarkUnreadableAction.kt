package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState

/**
 * Leaves edit mode before marking the ID unreadable, then closes; the three steps always run in
 * this order.
 */
internal class MarkUnreadableAction(
    private val vm: ReportViewModel,
    private val onClose: () -> Unit,
    private val editing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editing.value = false
        vm.markIdUnreadable()
        onClose()
    }
}
