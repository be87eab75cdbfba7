package com.a42r.scooterparking.ui

import com.a42r.scooterparking.data.Report

/**
 * Inserts a new row when the state has no draft id or that id no longer resolves; otherwise
 * overwrites the existing row in place.
 */
internal suspend fun ReportViewModel.saveAiDraftReport(
    state: ReportViewModel.UiState,
    report: Report,
    now: Long,
) {
    val existing = state.draftReportId?.let { app.db.byId(it) }
    if (existing == null) {
        app.db.insert(report)
    } else {
        // Keep the existing row's id and ref, and the time of its first AI draft.
        app.db.update(
            report.copy(
                id = existing.id,
                ref = existing.ref,
                aiDraftedAt = existing.aiDraftedAt ?: now,
            )
        )
    }
}
