/*
 * Buffers telemetry events in a private SharedPreferences queue and delivers them through one
 * unique WorkManager job. record appends under a shared lock and then schedules the job; queued
 * and drop let a consumer read the backlog and remove its first n entries.
 */
package com.a42r.scooterparking.domain

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Opt-in AI telemetry. Events are buffered locally and delivered in batches.
 * When `securePrefs.telemetryEnabled` is false, `record` is a no-op.
 * The install uuid is rotated monthly.
 */
object AiTelemetry {
    private const val PREFS = "spc_ai_telemetry"
    private const val WORK = "ai-telemetry"
    private const val BATCH_DELAY_MIN = 10L
    /**
     * Guards each decode-modify-encode of the stored keys; without it, two callers could read the
     * same old queue and one write would overwrite the other.
     */
    private val lock = Any()

    fun record(context: Context, e: TelemetryEvent) {
        val ctx = context.applicationContext
        // Checked before touching storage, so when telemetry is disabled nothing is stored or
        // scheduled.
        if (!App.init(ctx).securePrefs.telemetryEnabled) return
        synchronized(lock) {
            val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val queue = TelemetryBatch.append(
                TelemetryBatch.decodeQueue(sp.getString("queue", null)), e)
            sp.edit().putString("queue", TelemetryBatch.encodeQueue(queue)).apply()
        }
        // With the KEEP policy a pending job is not replaced, so repeated records don't push
        // delivery back past the first 10-minute delay.
        schedule(ctx, BATCH_DELAY_MIN)
    }

    /** Drops the whole backlog + cancels work. */
    fun clear(context: Context) {
        synchronized(lock) { context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove("queue").apply() }
        WorkManager.getInstance(context).cancelUniqueWork(WORK)
    }

    internal fun queued(ctx: Context): List<TelemetryEvent> = synchronized(lock) {
        TelemetryBatch.decodeQueue(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("queue", null))
    }

    internal fun drop(ctx: Context, n: Int) = synchronized(lock) {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Removes from the front, so events appended after the consumer read the queue stay
        // queued; an n larger than the queue empties it.
        val queue = TelemetryBatch.decodeQueue(sp.getString("queue", null)).drop(n)
        sp.edit().putString("queue", TelemetryBatch.encodeQueue(queue)).apply()
    }

    /** Per-install uuid, rotated each month. */
    internal fun installId(ctx: Context, nowMs: Long = System.currentTimeMillis()): String =
        synchronized(lock) {
            val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Keeps or regenerates the id from the stored id, stored month and current month, then
            // writes both back.
            val (id, month) = TelemetryBatch.rotatedInstallId(
                sp.getString("install", null), sp.getString("install_month", null),
                TelemetryBatch.month(nowMs)) { UUID.randomUUID().toString() }
            sp.edit().putString("install", id).putString("install_month", month).apply()
            id
        }

    fun schedule(context: Context, delayMin: Long = 0) {
        // Runs only on a connected network and retries with exponential backoff starting at one
        // minute.
        val work = OneTimeWorkRequest.Builder(TelemetryWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .setInitialDelay(delayMin, TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK, ExistingWorkPolicy.KEEP, work)
    }
}
