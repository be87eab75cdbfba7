/*
 * Binds a view model, a report and a follow-up state so that reportRowResend can run later as a
 * no-argument callback.
 */
package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState
import com.a42r.scooterparking.data.Report

internal class ResendReportAction(
    private val vm: ReportViewModel,
    private val report: Report,
    private val followUpState: MutableState<FollowUpUi?>,
) : () -> Unit {
    override fun invoke() {
        reportRowResend(vm, report, followUpState)
    }
}
