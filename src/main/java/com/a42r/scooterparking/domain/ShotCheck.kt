package com.a42r.scooterparking.domain

/**
 * The checker's verdict on the shot set, in a single shape the UI can render.
 * Built either from the coach analyser's fields ([from]) or as the named
 * "checker unconfigured" card ([unavailable]).
 */
data class ShotCheck(
    val photos: List<PhotoVerdict>,
    val covered: Set<PhotoView>,
    val missing: Set<PhotoView>,
    val operatorVisible: Boolean,
    val deviceIdReadable: Boolean,
    val deviceIdGuess: String?,
    val nextShot: String,
    val ready: Boolean,
    /** The shared failure reason when the checker couldn't run at all. */
    val unavailable: AiFailure? = null,
    /**
     * The raw [Analysis] this card was built from. `null` for the
     * "checker unconfigured" card, which carries no analysis of its own.
     */
    val analysis: Analysis? = null,
) {
    /**
     * The unavailable card is never ready and has an empty next shot, so nothing in it invites the
     * user to carry on shooting.
     */
    companion object {
        /** The named "checker unconfigured" card, carrying the shared reason. */
        fun unavailable(f: AiFailure) =
            ShotCheck(emptyList(), emptySet(), emptySet(), false, false, null, "", false, unavailable = f)

        /**
         * Build the card from a fresh [Analysis]. Returns `null` when there is
         * nothing to show: a failure with no card, or an analysis that did not
         * come from the AI.
         */
        fun from(a: Analysis?): ShotCheck? {
            if (a == null) return null
            // A failure wins over any other field: even an analysis that also has coach data
            // returns only the unavailable card or null.
            a.failure?.let { f ->
                // Unavailable failures, and the ones AiKeyGate reports a problem
                // for, render as named unavailable cards; the rest show nothing.
                return if (f.unavailable || AiKeyGate.problemFor(f) != null) unavailable(f) else null
            }
            // An analysis without AI output yields no card rather than one built from defaults.
            if (!a.fromAi) return null

            // Prefer the coach fields; otherwise derive them from the analysis.
            val fields = a.coach ?: CoachFields(
                photos = a.photoPrivacy.mapIndexed { i, p -> PhotoVerdict(i, null, true, "", p) },
                covered = PhotoView.entries.toSet() - a.missingViews,
                missing = a.missingViews,
                operatorVisible = a.brand != null,
                deviceIdReadable = a.deviceId != null,
                deviceIdGuess = a.deviceId,
                nextShot = a.retakeAdvice,
                ready = a.missingViews.isEmpty() && a.brand != null,
            )
            // Covered is every view minus the missing ones, so the two sets never overlap; with no
            // missing views, covered is all entries.
            return ShotCheck(
                photos = fields.photos,
                covered = fields.covered,
                missing = fields.missing,
                operatorVisible = fields.operatorVisible,
                deviceIdReadable = fields.deviceIdReadable,
                deviceIdGuess = fields.deviceIdGuess,
                nextShot = fields.nextShot,
                ready = fields.ready,
                analysis = a,
            )
        }
    }
}
