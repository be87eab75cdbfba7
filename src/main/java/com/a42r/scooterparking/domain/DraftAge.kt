package com.a42r.scooterparking.domain

/**
 * When a deferred draft has gone stale: more than a day has passed
 * since [isStale]'s draft time.
 */
object DraftAge {
    /**
     * 86,400,000 ms.
     */
    const val STALE_AFTER_MS = 24 * 60 * 60 * 1000L   // 24 hours

    /**
     * Strictly greater, so a draft exactly 24 h old is not yet stale.
     */
    fun isStale(draftTimeMs: Long, nowMs: Long): Boolean =
        nowMs - draftTimeMs > STALE_AFTER_MS
}
