/*
 * Saves a local draft: inserts it when no existing report is given, and otherwise updates that
 * report.
 */
package com.a42r.scooterparking.ui

import com.a42r.scooterparking.data.Report

internal suspend fun ReportViewModel.saveLocalDraftReport(existing: Report?, report: Report) {
    if (existing == null) {
        app.db.insert(report)
    } else {
        // The existing row's id and ref replace the new report's.
        app.db.update(report.copy(id = existing.id, ref = existing.ref))
    }
}
