package com.a42r.scooterparking.domain

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Drains the drafting queue in the background.
 *
 * WorkManager survives an app close and honours [nextDraftAttemptAt] as an
 * initial delay.
 */
object AiDrafts {
    /**
     * The unique-work name that schedule and ensureScheduled share, so both replace or keep the
     * same single queued run.
     */
    const val WORK = "ai-drafts"

    /** Intent extra key for opening a draft. */
    const val EXTRA_OPEN_DRAFT = "open_draft"

    /** A drafting run that needs a network and a battery that is not low, after [delayMs]. */
    internal fun request(delayMs: Long): OneTimeWorkRequest =
        OneTimeWorkRequest.Builder(AiDraftWorker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresBatteryNotLow(true)
                    .build(),
            )
            .setInitialDelay(delayMs.coerceAtLeast(0), TimeUnit.MILLISECONDS)
            .build()

    /**
     * A negative delay is clamped to zero in request, so a time already past runs as soon as the
     * constraints allow.
     */
    fun schedule(context: Context, delayMs: Long) {
        // REPLACE: a pending run is superseded by this one.
        WorkManager.getInstance(context)
            .enqueueUniqueWork(WORK, ExistingWorkPolicy.REPLACE, request(delayMs))
    }

    /** App start: re-seat anything the process death dropped. */
    fun ensureScheduled(context: Context) {
        // Only the application context is used, so the coroutine never holds an Activity.
        val app = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            // A failed or empty lookup schedules nothing; the queue is only re-seated when a next
            // attempt time exists.
            val at = runCatching { App.init(app).db.nextDraftAttemptAt() }.getOrNull() ?: return@launch
            // KEEP: don't disturb a run already working the queue.
            WorkManager.getInstance(app).enqueueUniqueWork(WORK, ExistingWorkPolicy.KEEP, request(at - System.currentTimeMillis()))
        }
    }

}
