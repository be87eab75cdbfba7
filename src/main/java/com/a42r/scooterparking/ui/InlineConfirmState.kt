package com.a42r.scooterparking.ui

/**
 * State container for the "inline confirm" arm/commit/cancel pattern.
 *
 * The caller holds an [InlineConfirmState] value and uses the
 * state-transition helpers below to derive new values.
 *
 *   - First tap on an action arms it (sets [key]).
 *   - A second matching tap within [TIMEOUT_MS] commits.
 *   - A tap on any OTHER control, an outside-scrim tap, or a timeout cancels.
 */
data class InlineConfirmState(
    val key:   String? = null,
    val since: Long    = 0L,
) {
    /**
     * Exact match only; a stale key still counts as pending here, so call expire first to drop
     * timed-out keys.
     */
    fun isPending(k: String): Boolean = key == k

    /** Arms [k] as the pending action. Cancels any previously-pending key. */
    fun request(k: String, now: Long): InlineConfirmState = InlineConfirmState(k, now)

    /** Clears the pending action unconditionally. */
    fun cancel(): InlineConfirmState = InlineConfirmState(null, 0L)

    /**
     * Returns the state that would result if a render tick happened at [now] — if
     * the pending key has timed out, returns [cancel]; otherwise unchanged.
     */
    fun expire(now: Long, timeoutMs: Long = TIMEOUT_MS): InlineConfirmState =
        if (key != null && now - since >= timeoutMs) cancel() else this

    /**
     * Returns (newState, didCommit) — `didCommit` is true iff a pending key matched
     * [k] within the timeout. Always cancels on success.
     */
    fun confirm(
        k: String,
        now: Long,
        timeoutMs: Long = TIMEOUT_MS,
    ): Pair<InlineConfirmState, Boolean> =
        if (key == k && now - since < timeoutMs) cancel() to true
        else expire(now, timeoutMs) to false

    /**
     * Cancel if the user tapped outside the confirm-relevant controls. The caller
     * decides which taps are "inside" — e.g. the toggle / button itself and the
     * inline confirm card. Pass [insideControl] = true for those.
     */
    fun tapOutside(insideControl: Boolean): InlineConfirmState =
        if (insideControl) this else cancel()

    /**
     * One shared window used as the default by both expire and confirm, so the two agree on when a
     * key lapses.
     */
    companion object {
        // 4 seconds, in the same units as the now values passed in; armed at 10_000, a confirm at
        // 13_999 commits, at 14_000 it does not.
        const val TIMEOUT_MS: Long = 4_000
    }
}
