package com.a42r.scooterparking.domain

import com.a42r.scooterparking.data.Report
import com.a42r.scooterparking.data.ReportStatus
import com.a42r.scooterparking.data.SendMode

/**
 * Pure decisions for Detail's report actions and status wording.
 *
 * "Can the website still mail this back?" has exactly one definition — a website-sent report whose
 * server reference was kept ([websiteRef]).
 */
object ReportActions {
    /** The mailable rule, from already-read columns and without a `Report` instance. Returns the
     *  trimmed reference, or null when it is missing, blank, or the report was not sent via the
     *  website. */
    fun websiteRef(sendMode: SendMode, providerMessageId: String?): String? =
        providerMessageId?.trim()?.takeIf { sendMode == SendMode.WEBSITE && it.isNotEmpty() }

    /** The server reference behind "Resend confirmation", stored as `provider_message_id` of a
     *  website submission — or null when the report is not mailable. */
    fun websiteRef(r: Report): String? =
        websiteRef(r.sendMode, r.providerMessageId)

    /** The actions Detail offers for [status] and [websiteRef]/[hasPhotos]. Photo actions are
     *  never offered for drafts. */
    fun available(status: ReportStatus, websiteRef: String?, hasPhotos: Boolean): List<ReportAction> =
        buildList {
            // Resend needs the server reference; without it the website has nothing to re-mail.
            if (status == ReportStatus.AWAITING_CONFIRMATION && websiteRef != null) {
                add(ReportAction.RESEND_CONFIRMATION)
                add(ReportAction.OPEN_EMAIL_HINT)
            }
            // Drafts never show photo actions even when photos exist.
            if (hasPhotos && status !in ReportStatus.DRAFTS) {
                add(ReportAction.SAVE_PHOTOS)
                add(ReportAction.SHARE_PHOTOS)
            }
        }

    /** The stored local status implied by the website's own wording for a mirrored report.
     *  Null for any unknown wording, so status only ever advances on a known value. */
    fun statusFromWebsite(status: String?): ReportStatus? = when (status) {
        "pending_verification" -> ReportStatus.AWAITING_CONFIRMATION
        "pending_moderation" -> ReportStatus.LODGED
        "forwarded" -> ReportStatus.SENT
        else -> null
    }

    /** "42 s" / "9:30". */
    fun countdown(seconds: Long): String {
        // Negative values also take this branch, e.g. -5 gives "-5 s".
        if (seconds < 60) return "$seconds s"
        // Minutes are not capped at an hour: 3725 seconds gives "62:05".
        return "%d:%02d".format(seconds / 60, seconds % 60)
    }

    /** Pure wording for a confirmation resend. */
    fun sentMessage(emailHint: String): String =
        if (emailHint.isBlank()) {
            "Sent a new link and code to the address on the report."
        } else {
            "Sent a new link and code to $emailHint."
        }
}
