package com.a42r.scooterparking.domain

/**
 * Confidence is clamped to 0..1 by Privacy.finding; detected compares it against FLAG_CONFIDENCE
 * inclusively, so exactly 0.60 is detected.
 */
data class PrivacyFinding(
    val type: PrivacyType,
    val box: NormBox,
    val confidence: Float,
    /**
     * User override — "keep visible". Once overridden the finding is no longer
     * [flagged].
     */
    val overridden: Boolean = false,
) {
    /** Above the flag threshold? (Ignores overrides — see [flagged].) */
    val detected: Boolean get() = confidence >= Privacy.FLAG_CONFIDENCE

    /**
     * Detected and not overridden by the user.
     */
    val flagged: Boolean get() = detected && !overridden
}
