package com.a42r.scooterparking.ui

import com.a42r.scooterparking.data.Report
import com.a42r.scooterparking.data.ReportStatus

// Record the send outcome on the saved report.
internal suspend fun finishSendUpdate(
    model: ReportViewModel, saved: Report, finalStatus: ReportStatus,
    providerMessageId: String?, sentAt: Long?, left: Boolean, now: Long,
) {
    // Overwrites the stored row with this copy, so any fields changed since saved was read are
    // lost.
    val db = model.app.db
    db.update(saved.copy(
        status = finalStatus,
        providerMessageId = providerMessageId,
        sentAt = sentAt,
        // Lodged now only when left; otherwise the previous value is kept.
        lodgedAt = if (left) now else saved.lodgedAt,
    ))
}
