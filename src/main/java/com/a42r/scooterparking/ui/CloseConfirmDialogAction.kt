/*
 * When invoked, passes the shared confirm-delete state and false to setReportRowConfirmDelete.
 */
package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState

internal class CloseConfirmDialogAction(
    private val confirmDeleteState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setReportRowConfirmDelete(confirmDeleteState, false)
    }
}
