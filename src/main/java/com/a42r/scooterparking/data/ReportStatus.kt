package com.a42r.scooterparking.data

/**
 * Names are the identifiers; renaming one changes its name string.
 */
enum class ReportStatus {
    DRAFT,
    HANDED_OFF_TO_MAIL_APP,
    SENT,
    DRAFTED_GMAIL,
    SEND_FAILED,
    CANCELLED,
    ARCHIVED,
    RESOLVED,
    AWAITING_CONFIRMATION,
    LODGED,
    AI_PENDING,
    AI_READY,
    ;
    /**
     * Statuses in neither set, such as DRAFT, SEND_FAILED and ARCHIVED, fall under no shared
     * grouping.
     */
    companion object {
        /** Statuses that make up the Drafts status group. */
        val DRAFTS: Set<ReportStatus> = setOf(AI_PENDING, AI_READY)
        /** Statuses treated as "already actioned". */
        val LODGED_OR_SENT: Set<ReportStatus> = setOf(
            SENT, LODGED, AWAITING_CONFIRMATION,
            HANDED_OFF_TO_MAIL_APP, DRAFTED_GMAIL, RESOLVED,
        )
    }
}
