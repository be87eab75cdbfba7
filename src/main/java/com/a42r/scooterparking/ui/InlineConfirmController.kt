package com.a42r.scooterparking.ui

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.LayoutCoordinates

/** Holds the [InlineConfirmState] for inline-confirm buttons, anchored to a
 * monotonic clock (uptime by default), plus the window positions of the armed
 * control and of its scope. */
class InlineConfirmController(
    private val clock: () -> Long = { SystemClock.uptimeMillis() },
) {
    /** The wrapped state machine. Mutation routes through the methods below. */
    var state by mutableStateOf(InlineConfirmState())
        private set

    /** Layout position of the armed control, or null when unknown. */
    internal var controlCoords: LayoutCoordinates? = null

    /** Layout position of the inline-confirm scope, or null when unknown. */
    internal var scopeCoords: LayoutCoordinates? = null

    /** True while a destructive action is armed for this exact [key]. */
    fun isPending(key: String): Boolean = state.isPending(key)

    /** Arm [key] (or re-anchor it) at the current clock time. */
    fun request(key: String) { state = state.request(key, clock()) }

    /** Disarm without acting. */
    fun cancel() { state = state.cancel() }

    /** Second tap of a two-tap control.
     * @return true if the pending [key] was confirmed. */
    fun confirm(key: String): Boolean {
        // The state is stored even when confirmation fails, so a stale or mismatched tap still
        // updates it.
        val (next, ok) = state.confirm(key, clock())
        state = next
        return ok
    }

    /** Re-evaluate the wrapped state at the current clock time. */
    internal fun expire() { state = state.expire(clock()) }

    /** ms left before the pending action expires (negative once stale). */
    internal fun remaining(): Long = InlineConfirmState.TIMEOUT_MS - (clock() - state.since)
}
