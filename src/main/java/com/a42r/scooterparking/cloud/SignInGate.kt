package com.a42r.scooterparking.cloud

import com.a42r.scooterparking.data.ReportStatus
import com.a42r.scooterparking.data.SendMode

/**
 * The optional-sign-in / website-reporting gate. Pure and testable:
 * [shouldRecord] is the ONE rule that decides whether a finished
 * report is recorded on the website.
 */
object SignInGate {

    /** Statuses where the report was actually delivered. */
    val RECORDABLE: Set<ReportStatus> = setOf(
        ReportStatus.SENT,
        ReportStatus.HANDED_OFF_TO_MAIL_APP,
        ReportStatus.DRAFTED_GMAIL,
    )

    /** The Settings row title. */
    const val RECORD_LABEL = "Record my reports on the website"

    /** What actually happens once recording is on. */
    const val RECORD_SUMMARY =
        "After you send a report, a record of it (with the photos as " +
            "sent) appears in your history on parking-reports.example, on the public " +
            "map and in the stats. The website never emails the operator " +
            "again — you already did."

    /** The default send mode for an email method: Gmail sends
     *  automatically, anything else is reviewed first.
     *
     *  @param emailMethod the configured email method */
    fun defaultSendMode(emailMethod: String): SendMode =
        if (emailMethod == "gmail") {
            // Matches the method string exactly; any other value, including different case, falls
            // back to review first.
            SendMode.AUTO_SEND_GMAIL
        } else {
            SendMode.REVIEW_FIRST
        }

    /** The whole rule, in one place.
     *
     *  @param recordPref     the user wants delivered reports recorded here
     *  @param configured     the website is linked
     *  @param signedIn       there is a session to attribute the report to
     *  @param status         where the local copy of the report ended up
     *  @param sendMode       how it was delivered (WEBSITE mode is never recorded)
     *  @param createdAt      when the local copy was written
     *  @param optInAt        when the user turned recording on — the copy is
     *                         NEVER backdated: a report created before that
     *                         is not recorded
     */
    fun shouldRecord(
        recordPref: Boolean,
        configured: Boolean,
        signedIn: Boolean,
        status: ReportStatus,
        sendMode: SendMode,
        createdAt: Long,
        optInAt: Long,
    ): Boolean =
        recordPref && configured && signedIn &&
            status in RECORDABLE &&
            sendMode != SendMode.WEBSITE &&
            createdAt >= optInAt

    // ── Never-silent fallbacks ────────────────────────────────────────

    /** The post-send note explaining why a delivered report was NOT
     *  recorded here, and that it was still emailed. Null when nothing
     *  needs saying: recording is off or the user is signed in. */
    fun fallbackNote(recordPref: Boolean, signedIn: Boolean): String? =
        if (recordPref && !signedIn) FALLBACK_NOTE else null

    /**
     * Shown by fallbackNote only when recording is wanted but there is no session to record it
     * under.
     */
    const val FALLBACK_NOTE =
        "You're signed out, so this report isn't recorded on the website until you sign in — it's still emailed to the operator. Sign in to record your reports on the website (history, map, stats)."

    /** The note explaining that a draft saved for WEBSITE mode is now
     *  emailed to the operator directly. Null for any other mode. */
    fun draftFallbackNote(draftMode: SendMode): String? =
        if (draftMode == SendMode.WEBSITE) {
            "This draft was saved to be lodged with the website. The app now sends reports from your own email, so it will be emailed to the operator directly."
        } else {
            // Drafts in other modes already go out by email, so they need no note.
            null
        }

    // ── One-shot migration of the seed pref ───────────────────────────

    /** What recording should become once the old `lodgeWithWebsite`
     *  pref is merged in: recording becomes ON when either source was
     *  on. `optInAt` keeps the stored opt-in time when there is one,
     *  else now. An already-enabled state is returned unchanged. */
    fun migrateRecord(
        lodgeWithWebsite: Boolean,
        current: RecordState,
        now: Long,
    ): RecordState =
        if (current.enabled || !mergedRecordPref(lodgeWithWebsite, current.enabled)) {
            // Covers both an already-on state and one where the old pref was off, so a stored
            // opt-in time is never reset.
            current
        } else {
            RecordState(
                enabled = true,
                optInAt = if (current.optInAt != Long.MAX_VALUE) current.optInAt else now,
            )
        }

    // ── The website log-on for a mailto-sent report ───────────────────

    /** The effective "log this on the website" pref: true when the
     *  record pref is on AND a session exists to attribute the report
     *  to — the signed-in part of [shouldRecord]. */
    fun effectiveRecordOnWebsite(recordPref: Boolean, signedIn: Boolean): Boolean =
        recordPref && signedIn

    /** The merged record pref: either source on → on. */
    fun mergedRecordPref(lodgeWithWebsite: Boolean, cloudSyncEnabled: Boolean): Boolean =
        lodgeWithWebsite || cloudSyncEnabled

    /** Whether the Home website-log note should show.
     *  Shows only when the website is linked but there is no session to
     *  attribute a record to, and the user hasn't dismissed it. */
    fun showHomeAlert(configured: Boolean, signedIn: Boolean, declined: Boolean): Boolean =
        configured && !signedIn && !declined

    /** The recording setting and its opt-in time, read as one state. */
    data class RecordState(
        /** The website record is wanted for delivered reports. */
        val enabled: Boolean,
        /** When the user last turned it on — reports before this are
         *  not recorded. [Long.MAX_VALUE] when it has never been on. */
        val optInAt: Long,
    )
}
