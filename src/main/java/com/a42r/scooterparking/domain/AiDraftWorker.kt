package com.a42r.scooterparking.domain

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.a42r.scooterparking.data.Report
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.delay
import org.json.JSONArray

/**
 * Background drain of the AI DRAFT queue.
 *
 * Each run:
 *
 *   • processes at most 10 due drafts, with a 3 s pause between them (rate shaping);
 *   • skips entirely while the circuit breaker is open, rescheduling for when it closes;
 *   • when the pinned model is unavailable and auto-fallback is on, asks [FallbackPolicy]
 *     whether to try another model;
 *   • on a failure, stores the attempt with a backoff for the next retry, or gives up
 *     once [DraftSchedule] says the retry budget is spent; and
 *   • reschedules the next drain for the earliest pending retry so a delayed retry
 *     actually fires.
 *
 * A draft that gives up is resolved with empty content and its last error; nothing is
 * invented in its place.
 */
class AiDraftWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val app = App.init(applicationContext)
        val secure = app.securePrefs
        val db = app.db
        val apiKey = secure.openRouterKey

        // Without a key, the queue is left untouched and the work is not retried.
        if (apiKey.isNullOrBlank()) return Result.success()
        // Global gate: while the key is disabled, stay parked and leave the queue as it is.
        if (!AiKeyGate.workerShouldRun(secure.keyDisabled)) return Result.success()

        val pinned = secure.aiModel
        val now = System.currentTimeMillis()

        // Circuit breaker: don't hammer a hard/systemic OpenRouter problem. Re-arm for when
        // the block ends and do nothing else this run.
        if (secure.breakerFor(pinned, now) != null) {
            // The delay is measured to the breaker's block end, not to any draft's retry time.
            AiDrafts.schedule(applicationContext, (secure.aiBlockedUntil - now))
            return Result.success()
        }

        val due = db.dueDrafts(now, DraftSchedule.MAX_PER_RUN)
        var stopNow = false
        due.forEachIndexed { i, d ->
            if (stopNow || isStopped) return@forEachIndexed
            // The pause is only between items, so a full batch of 10 spends 27 s waiting.
            if (i > 0) delay(DraftSchedule.SPACING_MS) // rate-shape the HTTP calls
            // Once this returns true, the remaining items are skipped by the check above rather
            // than by breaking out of the loop.
            stopNow = processOne(applicationContext, app, d, pinned, apiKey)
        }

        // Re-arm for the earliest future backoff so a delayed retry actually fires.
        db.nextDraftAttemptAt()?.let { next ->
            if (!isStopped) {
                // A retry that is already due, or due within 3 s, still waits 3 s. For example, if
                // next is 1 s in the past, the delay is 3000 ms.
                AiDrafts.schedule(applicationContext, (next - System.currentTimeMillis())
                    .coerceAtLeast(DraftSchedule.SPACING_MS))
            }
        }
        return Result.success()
    }

    /**
     * Process one due draft. Returns true if the run should stop processing the rest of
     * the batch (re-armed for later via the caller).
     */
    private suspend fun processOne(
        ctx: Context,
        app: App,
        d: Report,
        pinned: String,
        apiKey: String,
    ): Boolean {
        val db = app.db
        val secure = app.securePrefs
        val now = System.currentTimeMillis()
        // If aiDraftedAt is null, the give-up window and the latency are measured from creation.
        val queuedAt = d.aiDraftedAt ?: d.createdAt // when the drafting window opened
        val attempt = d.aiAttempts + 1
        val photos = photoFiles(d)

        // Nothing analysable, or the auto-backoff window is spent -> give up and keep the
        // last error on the draft.
        if (photos.isEmpty() || DraftSchedule.shouldGiveUp(d.aiAttempts, queuedAt, now)) {
            // This passes the stored attempt count, not attempt, so giving up here does not count
            // as an extra try.
            giveUp(ctx, app, d, d.aiAttempts, d.aiLastError, now); return false
        }

        // A location fix is sent only when both coordinates are present.
        val fix = if (d.lat != null && d.lng != null) Fix(d.lat, d.lng, d.accuracyM) else null
        val place = Place(d.addressRoad, d.addressCity, d.addressState, d.addressCounty)

        // Try the pinned model first; only if it is unavailable and auto-fallback is on,
        // let the fallback policy pick another model.
        var result = app.analyzer(pinned).analyze(photos, fix, place) ?: Analysis()
        var fellBackTo: String? = null
        val pinnedFail = result.failure
        if (pinnedFail != null && pinnedFail.unavailable && secure.aiFallbackAuto) {
            val balance = OpenRouterAccount().balanceUsd(apiKey)
            when (val dec = FallbackPolicy.decide(pinnedFail, pinned, secure.fallbackSettings(), balance)) {
                is FallbackDecision.Auto -> {
                    // The fallback model is tried exactly once.
                    val fb = app.analyzer(dec.model).analyze(photos, fix, place) ?: Analysis()
                    // This runs whether or not the fallback call succeeded.
                    OpenRouterAccount.invalidate()
                    if (fb.failure == null && fb.rawContent != null) {
                        // The fallback result replaces the pinned one only when it has content and
                        // no failure. Otherwise the pinned failure is handled below.
                        result = fb; fellBackTo = fb.modelUsed ?: dec.model
                        secure.bumpAiCount("fallback_used")
                        AiTelemetry.record(ctx, TelemetryEvent(
                            "fallback_used", pinnedFail.kind.wire, fellBackTo,
                            pinnedFail.httpStatus, now))
                    }
                }
                else -> { /* keep the pinned model's failure */ }
            }
        }

        // The key gate is fed the pinned model's outcome.
        val failure = result.failure
        // This is computed from the pinned model's failure, not the final result, so a draft
        // rescued by the fallback still reaches the key gate as not stored.
        val stored = pinnedFail == null && result.rawContent != null
        val normalised = AiKeyGate.afterCall(secure.keyDisabled, pinnedFail, now, stored)
        if (normalised != secure.keyDisabled) secure.keyDisabled = normalised

        val content = result.rawContent
        if (failure != null || content == null) {
            when {
                // This stops the batch without recording a retry, so the draft keeps its attempt
                // count and due time and is picked up again on the next drain.
                failure == null -> return true // no failure reported, but no content either
                failure.unavailable -> {
                    // HARD / model-unavailable hit stops + backs off the whole queue.
                    secure.openBreaker(failure, now)
                    secure.bumpAiCount("unavailable")
                    AiTelemetry.record(ctx, TelemetryEvent(
                        "ai_unavailable", failure.kind.wire, failure.model,
                        failure.httpStatus, now, attempt))
                    if (DraftSchedule.shouldGiveUp(attempt, queuedAt, now)) {
                        giveUp(ctx, app, d, attempt, failure.summary, now); return true
                    }
                    // Jitter of ±10% is applied only on the unavailable path, so drafts blocked
                    // together do not all come due at the same instant.
                    val jitter = Random.nextDouble(-0.10, 0.10)
                    val next = now + DraftSchedule.nextDelayMs(attempt, failure, now, jitter)
                    db.setDraftRetry(d.id, attempt, next, failure.summary)
                    return true // remaining batch is re-tried after the cooldown
                }
                failure.kind == AiFailureKind.BAD_REPLY -> {
                    // Retry after a short backoff; give up on the third attempt.
                    if (attempt >= DraftSchedule.BAD_REPLY_LIMIT) { giveUp(ctx, app, d, attempt, failure.summary, now); return false }
                    val next = now + DraftSchedule.backoffMs(1)
                    db.setDraftRetry(d.id, attempt, next, failure.summary)
                    return false
                }
                else -> {
                    // Other failures: back off and retry later, unless the budget is spent.
                    if (DraftSchedule.shouldGiveUp(attempt, queuedAt, now)) {
                        giveUp(ctx, app, d, attempt, failure.summary, now); return true
                    }
                    val next = now + DraftSchedule.nextDelayMs(attempt, failure, now)
                    db.setDraftRetry(d.id, attempt, next, failure.summary)
                    return true // stop the batch; re-tried after the backoff
                }
            }
        }

        // Success: store the model's content as the draft.
        val modelId = fellBackTo ?: result.modelUsed ?: pinned
        // The empty lastError clears any error left by an earlier attempt.
        val applied = db.setDraftResolved(d.id, content, modelId, attempt, lastError = "", at = now)
        // Telemetry and the notification happen only when exactly one row changed.
        if (applied == 1) {
            secure.bumpAiCount("draft_processed")
            AiTelemetry.record(ctx, TelemetryEvent(
                "draft_processed", null, modelId, null, now,
                attempt, (now - queuedAt) / 1000))
            DraftNotifier.notifyReady(ctx, d, result, analysed = true, fallbackModel = fellBackTo)
        }
        // applied != 1: the row was not updated, so nothing is announced.
        return false
    }

    private suspend fun giveUp(ctx: Context, app: App, d: Report, attempts: Int, lastError: String?, now: Long) {
        val db = app.db
        // The empty analysis and model mark a draft that gave up, while the last error is kept.
        val n = db.setDraftResolved(d.id, analysisJson = "", model = "", attempts = attempts,
                                    lastError = lastError.orEmpty(), at = now)
        // If no row was updated, nothing is recorded or announced.
        if (n != 1) return
        val queuedAt = d.aiDraftedAt ?: d.createdAt
        AiTelemetry.record(ctx, TelemetryEvent(
            "draft_processed", "gave_up", null, null, now, attempts,
            (now - queuedAt) / 1000))
        DraftNotifier.notifyReady(ctx, d, analysis = null, analysed = false, fallbackModel = null)
    }

    /**
     * Malformed JSON or paths that are not files give an empty list, which makes the draft give
     * up.
     */
    private fun photoFiles(r: Report): List<File> = runCatching {
        val a = JSONArray(r.photosJson)
        (0 until a.length()).map { File(a.getString(it)) }.filter { it.isFile }
    }.getOrElse { emptyList() }
}
