package com.a42r.scooterparking.ui

import com.a42r.scooterparking.data.Report
import com.a42r.scooterparking.data.ReportStatus
import com.a42r.scooterparking.data.SendMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Build the reports (or reuse the ones of a failed send) and hand the first one
 * to the mail app. Any further reports are queued for later, and [onResult]
 * gets the first report's status plus a message for the user.
 */
internal suspend fun ReportViewModel.performSendReport(retry: ReportViewModel.FailedSend?, dirId: String, st: ReportViewModel.UiState, onResult: (ReportStatus, String) -> Unit) {
    // Photos are prepared only on a fresh send; a retry reuses the reports it failed with, so prep
    // stays null and the blocking check below is skipped.
    val prep: ReportViewModel.PreparedPhotos? =
        if (retry != null) null
        else withContext(Dispatchers.IO) { prepareReportPhotos(this@performSendReport, st) }
    if (prep != null && blockedSend(prep)) return
    // No new map snapshot on a retry.
    val map: ByteArray? = if (retry == null) renderMap(st) else null
    val reports: List<Report>
    if (retry != null) {
        /**
         * A failed send: reuse the prepared set as it was and just send again,
         * as review-first.
         */
        reports = retry.reports.map { it.copy(sendMode = SendMode.REVIEW_FIRST) }
    } else {
        val built = buildReports(SendMode.REVIEW_FIRST, prep, mapRendered = map != null)
        // Reports are persisted before the maps are written, so writeMaps gets the persisted list
        // rather than the built one.
        reports = persistAll(built)
        writeMaps(dirId, reports, map)
    }
    // Files left out of the send, from the retry and from this preparation.
    val full = ReportViewModel.excludedAfterHandOff(retry?.excluded, prep?.excluded)
    // first() throws on an empty list, so reports must never be empty here, from either branch.
    val first = reports.first()
    val forward = reports.drop(1).map { it.id }
    // Attachment copies for the first report.
    val copies = withContext(Dispatchers.IO) { makeSendCopies(dirId, first) }
    val mail = assembleEmail(dirId, first, copies, "mailapp")
    val handOffOk = app.mail.handOffToMailApp(first.recipient, first.subject, mail.body, mail.files)
    val status = if (handOffOk) ReportStatus.HANDED_OFF_TO_MAIL_APP else ReportStatus.SEND_FAILED
    /**
     * With more reports still to go, the excluded files are kept as a queued
     * plan instead of being purged now.
     */
    queuedExcluded = if (handOffOk && forward.isNotEmpty()) full else emptyList()
    // Purge the excluded files only when this is the sole report.
    finishSend(first.copy(body = mail.body), status, purgePhotos = if (forward.isEmpty()) full else emptyList())
    if (handOffOk) pushHostedStatus(listOf(first.id))
    setSending(false)
    _state.update {
        it.copy(
            mailFallbackMsgId = if (handOffOk) first.id else null,
            // The remaining reports wait in the hand-off queue.
            handoffQueue = if (handOffOk) forward else emptyList(),
            handoffTotal = if (handOffOk) reports.size else 0,
        )
    }
    onResult(
        status,
        when {
            !handOffOk ->
                "No mail app found. Report ${first.ref} saved in history."
            // Only the multi-report message mentions the brand; a null brand shows as an empty
            // string.
            reports.size > 1 ->
                "Email 1 of ${reports.size} (${first.brand ?: ""}, ${first.ref}) is ready in your mail app — review and hit send, then come back here for the next one. Sending with Gmail sends them all in one go."
            else ->
                "Report ${first.ref} ready in your mail app — review and hit send."
        },
    )
}
