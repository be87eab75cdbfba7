package com.a42r.scooterparking.domain

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Coalesces submissions so only the LAST one fires, after a `delayMs` quiet window.
 *
 * Every submission cancels the previous job, whether it is still inside the quiet window
 * or already running (`started`), then schedules the new block.
 *
 * `started` is `@Volatile` so the coroutine's flip is visible to the thread calling
 * `cancelPending`.
 */
class Debouncer(private val scope: CoroutineScope, private val delayMs: Long) {

    private var job: Job? = null
    @Volatile private var started = false

    fun submit(block: suspend () -> Unit) {
        job?.cancel()
        // Reset before launching so cancelPending treats the new block as pending, even if the
        // previous block had already started.
        started = false
        job = scope.launch {
            delay(delayMs)
            // Set only after the quiet window, just before the block runs; from then on
            // cancelPending leaves this job alone.
            started = true
            block()
        }
    }

    /**
     * Stops a block scheduled but not yet started (still inside the quiet window); one
     * that already started is left to finish. True if a pending block was cancelled.
     */
    fun cancelPending(): Boolean {
        val j = job ?: return false
        if (!started && j.isActive) { j.cancel(); return true }
        return false
    }

    /** Cancels everything still pending or running. */
    fun cancel() { job?.cancel() }
}
