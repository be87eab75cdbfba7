package com.a42r.scooterparking.domain

import com.a42r.scooterparking.cloud.CloudAuth
import com.a42r.scooterparking.data.Report
import com.a42r.scooterparking.data.ReportStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Post-lodge housekeeping for reports that were lodged with the website:
 * pull the website's status back into the app, and resend the confirmation
 * email. Reports without a website reference are a no-op here.
 */
class ReportFollowUp(private val app: App) {

    /**
     * A fresh lodger per call, built from the install id.
     */
    private fun lodger() = WebsiteLodger(app.securePrefs.installId)

    /** Bearer token, or null if it couldn't be obtained (any failure is
     *  treated as "not signed in"). */
    private suspend fun bearer(forceRefresh: Boolean = false): String? = try {
        CloudAuth.bearerToken(app.appContext, forceRefresh)
    } catch (_: Throwable) {
        null
    }

    sealed class Outcome {
        data class Done(val message: String) : Outcome()
        data class Wait(val waitSec: Long, val message: String) : Outcome()
        data class Failed(val message: String) : Outcome()
    }

    /**
     * Ask the website to send the report's confirmation email again.
     * Re-pulls status afterwards.
     */
    suspend fun resend(r: Report): Outcome {
        val ref = ReportActions.websiteRef(r)
            ?: return Outcome.Failed("This report wasn't lodged with the website.")
        val outcome = when (val res = lodger().resendConfirmation(ref, bearer())) {
            is WebsiteLodger.Resend.Sent ->
                Outcome.Done(ReportActions.sentMessage(res.emailHint))
            is WebsiteLodger.Resend.TooSoon ->
                Outcome.Wait(res.waitSec, res.message)
            is WebsiteLodger.Resend.NotPending ->
                Outcome.Done("Already confirmed — no new email needed.")
            is WebsiteLodger.Resend.Failed ->
                Outcome.Failed(res.message)
        }
        // The status is pulled even when the resend failed or was refused, so a report confirmed
        // on the website still updates here; the outcome from before the pull is what gets
        // returned.
        refreshStatus(r)
        return outcome
    }

    /**
     * Pull status for every local report still awaiting the website.
     * Returns how many reports changed status; failures are skipped.
     */
    suspend fun refreshAwaiting(): Int {
        val rows = withContext(Dispatchers.IO) { app.db.awaitingWebsite() }
        return rows.count { row ->
            try {
                // Only a real status change counts toward the total; an unchanged status, a
                // missing row or a thrown error each count as zero, and one bad row never stops
                // the rest.
                refreshStatus(row) != null
            } catch (_: Throwable) {
                false
            }
        }
    }

    /**
     * Refresh a single report from the website and persist any status
     * change. Returns the new status, or null if it didn't change (or
     * couldn't be pulled).
     */
    suspend fun refreshStatus(r: Report): ReportStatus? = withContext(Dispatchers.IO) {
        // The row is re-read by id so the comparison and write use the stored status, not a
        // possibly stale copy passed in.
        val row = app.db.byId(r.id) ?: return@withContext null
        val ref = ReportActions.websiteRef(row) ?: return@withContext null
        val next: ReportStatus = ReportActions.statusFromWebsite(lodger().status(ref))
            ?: return@withContext null
        // An unchanged status writes nothing and returns null, so callers can use non-null as
        // "changed".
        if (next == row.status) null
        else {
            // The first move to SENT stamps the time; a row that already has sentAt keeps it, and
            // other statuses pass null.
            val sentAt: Long? =
                if (next == ReportStatus.SENT && row.sentAt == null)
                    System.currentTimeMillis() else null
            app.db.setStatus(row.id, next, sentAt)
            next
        }
    }
}
