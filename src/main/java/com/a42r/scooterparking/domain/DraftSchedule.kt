package com.a42r.scooterparking.domain

object DraftSchedule {
    /**
     * Minutes per attempt: attempt 1 waits 1 min, attempt 7 and later wait 60 min.
     */
    val BACKOFF_MINUTES = listOf(1L, 2L, 5L, 10L, 20L, 30L, 60L)
    const val MIN_DELAY_MS = 30_000L
    const val MAX_DELAY_MS = 6 * 3_600_000L
    const val MAX_ATTEMPTS = 30
    const val MAX_AGE_MS = 7 * 86_400_000L
    const val MAX_PER_RUN = 10
    const val SPACING_MS = 3_000L
    const val BAD_REPLY_LIMIT = 3
    const val ACCOUNT_RETRY_MS = 3_600_000L

    /** Backoff for [attempts] (1-based), capped at the last entry. */
    fun backoffMs(attempts: Int): Long =
        BACKOFF_MINUTES[(attempts - 1).coerceIn(0, BACKOFF_MINUTES.lastIndex)] * 60_000L

    /**
     * Next retry delay: the ladder, raised by any Retry-After/reset the
     * failure reported, then floored to 1 h for credit/auth failures,
     * clamped to [30 s, 6 h], jittered ±10%.
     */
    fun nextDelayMs(attempts: Int, failure: AiFailure?, nowMs: Long, jitter: Double = 0.0): Long {
        var base = backoffMs(attempts)
        // Retry-After is in seconds; e.g. 120 s raises a 1-min base to 120,000 ms.
        failure?.retryAfterS?.let { base = maxOf(base, it * 1000) }
        // A reset time already past gives a negative value and leaves base unchanged.
        failure?.resetAtMs?.let { base = maxOf(base, it - nowMs) }
        if (failure?.kind == AiFailureKind.CREDITS || failure?.kind == AiFailureKind.AUTH) {
            base = maxOf(base, ACCOUNT_RETRY_MS)
        }
        // Applied after the floors, so a reset 10 h away still waits at most 6 h.
        base = base.coerceIn(MIN_DELAY_MS, MAX_DELAY_MS)
        // Jitter beyond ±0.1 is clamped; e.g. 600,000 ms with 0.05 becomes 630,000 ms, so results
        // can slightly exceed 6 h or fall under 30 s.
        return (base * (1.0 + jitter.coerceIn(-0.1, 0.1))).toLong()
    }

    /** Give up after [MAX_ATTEMPTS] attempts or once the draft is [MAX_AGE_MS] old. */
    fun shouldGiveUp(attempts: Int, draftedAtMs: Long, nowMs: Long): Boolean =
        attempts >= MAX_ATTEMPTS || nowMs - draftedAtMs >= MAX_AGE_MS
}
