package com.a42r.scooterparking.domain

/**
 * A circuit breaker for AI providers: after a failure, decides until when calls
 * should stop.
 *
 * Quota is observed, not predicted — see [AiFailureKind] and [untilFor].
 */
object AiBreaker {

    /** How long to stay off after a rate limit that came with no Retry-After, in seconds. */
    const val RATE_LIMIT_DEFAULT_S = 20L

    /** No parseable reset: assume an hour rather than give up for the day. */
    const val QUOTA_DEFAULT_MS = 60L * 60 * 1000

    /** How long to stay off when no provider was available, in seconds, absent a Retry-After. */
    const val NO_PROVIDER_DEFAULT_S = 60L

    /**
     * When to stop calling until, or null to fail on the call instead.
     *
     * A daily quota failure waits for its reset time when that lies in the future,
     * otherwise for its Retry-After, otherwise for [QUOTA_DEFAULT_MS].
     */
    fun untilFor(f: AiFailure, nowMs: Long): Long? = when (f.kind) {
        // A reset time already in the past is ignored, so a stale reset can never set the stop
        // time before now.
        AiFailureKind.QUOTA_DAILY -> {
            val resetAt = f.resetAtMs
            val fallback = nowMs + (f.retryAfterS?.times(1000) ?: QUOTA_DEFAULT_MS)
            if (resetAt != null && resetAt > nowMs) resetAt else fallback
        }
        // Retry-After is in seconds and is scaled to milliseconds here, e.g. 20 s from now gives
        // now + 20000.
        AiFailureKind.RATE_LIMITED -> nowMs + (f.retryAfterS ?: RATE_LIMIT_DEFAULT_S) * 1000
        AiFailureKind.NO_PROVIDER -> nowMs + (f.retryAfterS ?: NO_PROVIDER_DEFAULT_S) * 1000
        else -> null
    }

}
