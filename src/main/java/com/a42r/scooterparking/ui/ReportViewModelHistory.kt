package com.a42r.scooterparking.ui

import androidx.lifecycle.viewModelScope
import com.a42r.scooterparking.data.Report
import com.a42r.scooterparking.domain.ReportFollowUp
import kotlinx.coroutines.launch

/** Asks the website to send [report]'s confirmation email again; [onResult] gets the outcome. */
fun ReportViewModel.resendConfirmation(report: Report, onResult: (ReportFollowUp.Outcome) -> Unit) {
    // Runs in viewModelScope, so the request ends with the view model.
    viewModelScope.launch { ReportViewModelResendConfirmation(onResult, this@resendConfirmation, report)() }
}
