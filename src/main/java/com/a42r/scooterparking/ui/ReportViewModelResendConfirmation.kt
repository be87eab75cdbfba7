/*
 * Resends a report's confirmation through ReportFollowUp and passes the outcome to a callback.
 */
package com.a42r.scooterparking.ui

import com.a42r.scooterparking.data.Report
import com.a42r.scooterparking.domain.ReportFollowUp

class ReportViewModelResendConfirmation(
    private val onResult: (ReportFollowUp.Outcome) -> Unit,
    private val model: ReportViewModel,
    private val report: Report,
) {
    suspend operator fun invoke() {
        val outcome = ReportFollowUp(model.app).resend(report)
        // This is reached only if resend returns normally; a thrown error skips the callback.
        onResult(outcome)
    }
}
