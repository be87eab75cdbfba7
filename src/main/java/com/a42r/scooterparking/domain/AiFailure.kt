package com.a42r.scooterparking.domain

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Why one chain attempt failed. Built by [AiErrorClassifier] from the HTTP
 * status, the headers, and the error body; [describe] gives the user-facing
 * copy per kind. A failure is either availability trouble ([unavailable] =
 * true: try the next model) or a hard answer the chain must stop on (credits,
 * auth, unreadable reply, rejection).
 */
data class AiFailure(
    /** Taxonomy bucket. */
    val kind: AiFailureKind,
    /** HTTP status; null for transport-level failures (timeout/network). */
    val httpStatus: Int? = null,
    /** Retry-After header, seconds (null when absent). */
    val retryAfterS: Long? = null,
    /** Reset timestamp, epoch millis (normalised from s/ms input; null if garbage). */
    val resetAtMs: Long? = null,
    /** OpenRouter `metadata.error_type` (e.g. "moderation"). */
    val errorType: String? = null,
    /** OpenRouter `metadata.provider_name` (which host failed). */
    val provider: String? = null,
    /** OpenRouter's raw message, developer-only. */
    val message: String = "",
    /** The model this attempt targeted. */
    val model: String = ""
) {
    /** Worth trying another model in the chain? */
    val unavailable: Boolean get() = kind.unavailable

    /** Compact one-liner: "rate_limited 429". */
    val summary: String
        get() = listOfNotNull(kind.wire, httpStatus?.toString()).joinToString(" ")

    /** User-facing copy for this failure kind ([nowMs] dates the reset). */
    fun describe(nowMs: Long = System.currentTimeMillis()): String {
        // A reset time in the past or exactly now is left out, so an old stamp never shows as
        // upcoming.
        val resets = resetAtMs?.takeIf { it > nowMs }?.let { " (resets about ${hhmm(it)})" }.orEmpty()
        // The when covers every kind with no else, so adding a new AiFailureKind won't compile
        // until it gets its own text here.
        return when (kind) {
            AiFailureKind.QUOTA_DAILY -> "The free model's daily limit is used up$resets."
            AiFailureKind.RATE_LIMITED -> "The AI model is busy (rate limited)$resets."
            AiFailureKind.NO_PROVIDER -> "No provider is serving this AI model right now."
            AiFailureKind.TIMEOUT -> "The AI took too long to answer."
            AiFailureKind.NETWORK -> "Couldn't reach OpenRouter — check your connection."
            AiFailureKind.UPSTREAM_ERROR -> "The AI provider had an error."
            AiFailureKind.CREDITS -> "Your OpenRouter account is out of credits."
            AiFailureKind.AUTH -> "OpenRouter refused the key — reconnect OpenRouter in AI settings."
            AiFailureKind.BAD_REPLY -> "The AI's answer couldn't be read."
            AiFailureKind.REJECTED -> "OpenRouter rejected the request."
        }
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat isn't thread-safe; the time
     * uses the device's default time zone and locale.
     */
    private fun hhmm(ms: Long): String =
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))
}
