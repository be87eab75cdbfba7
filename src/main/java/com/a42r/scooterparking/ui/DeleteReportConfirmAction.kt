/*
 * When invoked, asks the view model to delete the bound report, then passes the confirm-delete
 * state and false to setReportRowConfirmDelete.
 */
package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState
import com.a42r.scooterparking.data.Report

internal class DeleteReportConfirmAction(
    private val vm: ReportViewModel,
    private val report: Report,
    private val confirmDeleteState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        vm.deleteReport(report)
        setReportRowConfirmDelete(confirmDeleteState, false)
    }
}
