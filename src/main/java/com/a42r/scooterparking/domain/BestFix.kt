package com.a42r.scooterparking.domain

/** Fix freshness and best-of policy, free of Android dependencies. */
object BestFix {
    /** Max age before a fix is treated as stale. */
    const val MAX_AGE_MS = 120_000L

    /** Length of the watch window. */
    const val WATCH_MS = 120_000L

    /** A fix at or under this accuracy is good enough to stop waiting. */
    const val GOOD_M = 20f

    /** A fix at or under this accuracy counts as photo GPS. */
    const val PHOTO_M = 50f

    /** A fix without a timestamp (`ts <= 0`) counts as fresh. */
    fun fresh(f: Fix, now: Long): Boolean =
        f.timestamp <= 0L || (now - f.timestamp) <= MAX_AGE_MS

    /**
     * A missing accuracy sorts as worst, so any fix with a known accuracy beats it.
     */
    private fun acc(f: Fix): Float = f.accuracyM ?: Float.MAX_VALUE

    /** A candidate wins iff it is fresh and, against a fresh current fix, at least as accurate. */
    fun better(cur: Fix?, cand: Fix, now: Long): Boolean {
        // A stale candidate never wins, even when there is no current fix.
        if (!fresh(cand, now)) return false
        // Ties go to the candidate, so an equally accurate fix replaces an older one.
        if (cur != null && fresh(cur, now)) return acc(cand) <= acc(cur)
        // With no current fix, or a stale one, any fresh candidate wins whatever its accuracy.
        return true
    }

    /** The fix has a known accuracy at or under GOOD_M. */
    fun good(f: Fix?): Boolean =
        f?.accuracyM != null && f.accuracyM <= GOOD_M

    /** A fresh fix with a known accuracy within PHOTO_M. */
    fun countsAsPhotoGps(f: Fix?, now: Long): Boolean =
        f != null && fresh(f, now) && (f.accuracyM ?: Float.MAX_VALUE) <= PHOTO_M

    /** A background fix applies only when the location was neither set by the user nor taken from a photo, and it is [better]. */
    fun backgroundMayApply(userSet: Boolean, fromPhoto: Boolean, current: Fix?, cand: Fix, now: Long): Boolean =
        !userSet && !fromPhoto && better(current, cand, now)

    /** Whether a photo-stamp fix may replace the current location. */
    fun stampMayApply(userSet: Boolean, fromPhoto: Boolean, currentIsStamp: Boolean, current: Fix?, stamp: Fix?, now: Long): Boolean =
        stamp != null && !userSet && countsAsPhotoGps(stamp, now) &&
            // A photo location that is not a stamp is never replaced; an existing
            // photo or stamp location is replaced only by an at-least-as-accurate stamp.
            !(fromPhoto && !currentIsStamp) &&
            (current == null || !(fromPhoto || currentIsStamp) || (stamp.accuracyM ?: Float.MAX_VALUE) <= (current.accuracyM ?: Float.MAX_VALUE))

    /** A resolved address applies only to the fix it was resolved for. */
    fun addressApplies(current: Fix?, forFix: Fix): Boolean = current == forFix
}
