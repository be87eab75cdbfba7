package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.ReportFollowUp

/** What the report follow-up view shows: either still busy or a finished result. */
sealed class FollowUpUi {
    /** Work in progress, shown under [title]. */
    data class Busy(val title: String) : FollowUpUi()

    /** Finished with [outcome], shown under [title]; [retry] re-runs the action,
     * or is null when there is nothing to retry. */
    data class Result(
        val title: String,
        val outcome: ReportFollowUp.Outcome,
        val retry: (() -> Unit)?,
    ) : FollowUpUi()
}
