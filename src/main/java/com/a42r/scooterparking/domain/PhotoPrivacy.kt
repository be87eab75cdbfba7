package com.a42r.scooterparking.domain

/**
 * Everything privacy-related about one photo.
 *
 * - [findings]: the raw scan of the ORIGINAL photo (reviewer overrides included).
 * - [choice]: the prompt decision — keep as is / redact / null (not decided).
 * - [redaction]: when [choice] is [PrivacyChoice.REDACTED], the exact on-image boxes the publisher
 *   draws — used VERBATIM, no re-padding. Null otherwise.
 *
 * Pure Kotlin.
 */
data class PhotoPrivacy(
    val findings: List<PrivacyFinding> = emptyList(),
    val choice: PrivacyChoice? = null,
    val redaction: UserRedaction? = null,
) {
    /** Findings currently flagged. */
    val flagged: List<PrivacyFinding> get() = findings.filter { it.flagged }

    /** Findings the reviewer marked "safe, leave visible". */
    val overridden: List<PrivacyFinding> get() = findings.filter { it.detected && it.overridden }

    /** Every actual detection (flagged or not, override or not) — the "what did you find" list. */
    val detected: List<PrivacyFinding> get() = findings.filter { it.detected }

    /** True when the reviewer drew their own redaction boxes. */
    val userRedacted: Boolean get() = choice == PrivacyChoice.REDACTED && !redaction?.boxes.isNullOrEmpty()

    /** True if the prompt still needs a decision. */
    val needsDecision: Boolean get() = flagged.isNotEmpty() && choice == null

    /** True if any flagged region will be blurred at upload. */
    val willBlur: Boolean
        get() = userRedacted || (flagged.isNotEmpty() && choice != PrivacyChoice.KEEP)

    /** True when flagged findings exist and the decision is to keep the photo as is. */
    val keptAsIs: Boolean get() = flagged.isNotEmpty() && choice == PrivacyChoice.KEEP && !userRedacted

    /** The boxes to draw at upload — stored boxes verbatim when the user redacted, else the flagged boxes. */
    val redactBoxes: List<NormBox>
        get() = if (userRedacted) redaction!!.boxes.map { it.box } else flagged.map { it.box }

    /** The stored [RedactMode] when the user redacted, otherwise BLUR. */
    val redactMode: RedactMode get() = if (userRedacted) redaction!!.mode else RedactMode.BLUR

    /** No padding for user-drawn boxes; flagged boxes grow by 15% when drawn. */
    val redactPad: Float get() = if (userRedacted) 0f else Privacy.PAD_FRACTION

    /**
     * Where the reviewer edits start: a resumed user redaction verbatim, else flagged boxes —
     * drawn at their padded geometry ([BoxSource.AI]; overridden findings never seed) and
     * carrying their real confidence.
     */
    fun editorStart(): UserRedaction =
        redaction?.takeIf { it.boxes.isNotEmpty() } ?: UserRedaction(
            flagged.map { flagged -> RedactBox(BoxGeometry.padded(flagged.box, Privacy.PAD_FRACTION), flagged.type, BoxSource.AI, flagged.confidence) },
        )

    /**
     * Reviewer committed manual boxes. Null or empty = redaction removed entirely.
     * `findings` stay untouched.
     */
    fun withRedaction(r: UserRedaction?): PhotoPrivacy =
        if (r != null && r.boxes.isNotEmpty()) copy(choice = PrivacyChoice.REDACTED, redaction = r)
        else copy(choice = if (flagged.isNotEmpty()) PrivacyChoice.KEEP else null, redaction = null)

    /** Review-screen markers for every reviewer-cleared finding — padded like the editor's flagged seeds. */
    fun editorOverridden(): List<RedactBox> =
        overridden.map { RedactBox(BoxGeometry.padded(it.box, Privacy.PAD_FRACTION), it.type, BoxSource.AI, it.confidence) }

    /** Toggle an override on one finding (matched by [Privacy.sameFinding]). */
    fun withOverride(finding: PrivacyFinding, on: Boolean): PhotoPrivacy {
        val newFindings = findings.map {
            // Every finding matching by type and box is toggled, so duplicate detections of one
            // region change together.
            if (Privacy.sameFinding(it, finding.type, finding.box)) it.copy(overridden = on) else it
        }
        // Later steps read flagged from p, which already carries the new override, not from this
        // instance.
        var p = copy(findings = newFindings)
        // A newly-cleared finding also drops its matching AI boxes from the user redaction.
        if (on) {
            // Runs only when an override is switched on; switching it off restores the finding to
            // flagged without re-adding any boxes.
            p.redaction?.let { userRedaction ->
                val kept = userRedaction.boxes.filterNot {
                    // Only AI-seeded boxes matching the cleared finding go; boxes the reviewer
                    // drew by hand stay even when they overlap it.
                    it.source == BoxSource.AI && Privacy.sameFinding(finding, it.type, it.box)
                }
                p = p.copy(redaction = userRedaction.copy(boxes = kept))
                // Nothing left to redact: drop the REDACTED decision along with its empty box list.
                if (kept.isEmpty() && p.choice == PrivacyChoice.REDACTED) {
                    // Clearing redaction too keeps userRedacted false and editorStart from
                    // resuming an empty box list as the reviewer's own edit.
                    p = p.copy(choice = null, redaction = null)
                }
            }
        }
        // No flagged finding left and no user redaction: back to the undecided state.
        if (p.flagged.isEmpty() && !p.userRedacted) p = p.copy(choice = null, redaction = null)
        // With flagged findings left and no redaction, a prior KEEP choice stands rather than
        // being asked again.
        return p
    }

    /**
     * Reviewer edited boxes: every detected finding is marked overridden exactly when some box in
     * the edited list matches it via [Privacy.sameFinding].
     */
    fun withOverriddenBoxes(boxes: List<RedactBox>): PhotoPrivacy {
        val newFindings = findings.map {
            // Non-detected findings are left as is; detected ones are overridden exactly when a
            // box matches them, so un-overriding a finding needs it absent from the list.
            if (it.detected) it.copy(overridden = boxes.any { b -> Privacy.sameFinding(it, b.type, b.box) })
            else it
        }
        return copy(findings = newFindings)
    }
}
