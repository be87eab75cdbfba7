package com.a42r.scooterparking.cloud

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide channel carrying the outcome of the most recently completed email link.
 */
object EmailLinkEvents {
    /**
     * Starts null, so collectors see no outcome until the first finished() call.
     */
    private val _done = MutableStateFlow<EmailLinkOutcome?>(null)
    /**
     * As a StateFlow it holds only the latest outcome, and two equal outcomes in a row are not
     * re-emitted.
     */
    val done: StateFlow<EmailLinkOutcome?> = _done

    /** Publishes the outcome of a completed link. */
    fun finished(outcome: EmailLinkOutcome) { _done.value = outcome }
}
