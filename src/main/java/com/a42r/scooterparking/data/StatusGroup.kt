package com.a42r.scooterparking.data

/**
 * User-facing status groupings for filtering the history list.
 * Each maps to one or more internal [ReportStatus] values.
 */
enum class StatusGroup(val label: String, val statuses: Set<ReportStatus>) {
    /**
     * AI_PENDING and AI_READY appear in no other group.
     */
    Drafts   ("Drafts",   ReportStatus.DRAFTS),
    Sent     ("Sent",     setOf(ReportStatus.SENT, ReportStatus.LODGED)),
    /**
     * HANDED_OFF_TO_MAIL_APP, DRAFTED_GMAIL and AWAITING_CONFIRMATION count as Unsent here,
     * although LODGED_OR_SENT lists them.
     */
    Unsent   ("Unsent",   setOf(
        ReportStatus.DRAFT,
        ReportStatus.HANDED_OFF_TO_MAIL_APP,
        ReportStatus.DRAFTED_GMAIL,
        ReportStatus.SEND_FAILED,
        ReportStatus.AWAITING_CONFIRMATION,
    )),
    Resolved ("Resolved", setOf(ReportStatus.RESOLVED)),
    Archived ("Archived", setOf(ReportStatus.ARCHIVED, ReportStatus.CANCELLED)),
}
