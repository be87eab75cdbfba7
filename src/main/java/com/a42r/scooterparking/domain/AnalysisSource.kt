package com.a42r.scooterparking.domain

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

/**
 * Caches the last AI analysis keyed by a fingerprint of the photos. get(photos) either returns the
 * cached analysis for the same photos, joins a call already in flight for them, or starts a new one,
 * so concurrent callers never issue a redundant analysis. Passing force = true skips the cache and the
 * in-flight call and re-runs. Only an AI (fromAi) success with no failure is cached; other results are
 * recomputed.
 */
class AnalysisSource(
    private val fingerprint: (List<File>) -> String = PhotoFingerprint::of,
) {
    data class Fetched(val analysis: Analysis, val fromCache: Boolean)

    @Volatile var cache: CachedAnalysis? = null
        private set
    @Volatile private var inFlight: Pair<String, CompletableDeferred<Analysis>>? = null
    @Volatile private var idPassInFlight: Pair<String, CompletableDeferred<Analysis>>? = null

    fun fingerprintOf(photos: List<File>): String = fingerprint(photos)

    fun cachedFor(photos: List<File>): Analysis? = cache?.takeIf { it.fingerprint == fingerprint(photos) }?.analysis

    fun restore(cached: CachedAnalysis?) { cache = cached }
    fun clear() { cache = null; inFlight = null; idPassInFlight = null }

    fun idPassRunning(photos: List<File>): Boolean {
        return idPassInFlight?.let { (fp, d) -> fp == fingerprint(photos) && !d.isCompleted } == true
    }

    /**
     * Runs [pass] on the cached analysis for these photos and swaps in the deeper result. Joins an id
     * pass already in flight for the same photos. Returns null when nothing is cached for the photos;
     * the cached analysis unchanged when the pass is already done, not AI-sourced or failed; the deeper
     * analysis on success; falls back to the cached analysis when the pass throws. The cache is replaced
     * only if the result differs and the cache is still for the same photos.
     */
    suspend fun withIdPass(photos: List<File>, pass: suspend (Analysis) -> Analysis): Analysis? {
        val key = fingerprint(photos)
        val cached = cache?.takeIf { it.fingerprint == key }?.analysis ?: return null
        if (cached.idPassDone || !cached.fromAi || cached.failure != null) return cached

        val existing = idPassInFlight
        if (existing != null && existing.first == key) {
            try { return existing.second.await() } catch (e: Throwable) {
                // A cancelled awaiter rethrows only when its own coroutine is no longer active; a
                // failure or cancellation of the joined call falls through and runs the pass here
                // instead.
                if (e is CancellationException && !currentCoroutineContext().isActive) throw e
            }
        }

        val deferred = CompletableDeferred<Analysis>()
        idPassInFlight = key to deferred
        try {
            // Cancellation is rethrown rather than swallowed; any other exception falls back to
            // the cached analysis.
            val result = try { pass(cached) } catch (e: CancellationException) { throw e } catch (e: Exception) { cached }
            // Identity check: a pass that threw returns the same cached instance, so nothing is
            // written; the fingerprint check keeps a result for old photos from overwriting a
            // cache that was cleared or replaced meanwhile.
            if (result !== cached && cache?.fingerprint == key) cache = CachedAnalysis(key, result)
            deferred.complete(result)
            return result
        } catch (e: Throwable) {
            // Joined callers see the same exception and then run their own call.
            deferred.completeExceptionally(e)
            throw e
        } finally {
            // Clears the slot only if it still holds this call's deferred, so a newer pass started
            // meanwhile is not dropped.
            if (idPassInFlight?.second === deferred) idPassInFlight = null
        }
    }

    suspend fun get(photos: List<File>, force: Boolean = false, run: suspend () -> Analysis): Fetched {
        val key = fingerprint(photos)
        if (!force) {
            cache?.takeIf { it.fingerprint == key }?.let { return Fetched(it.analysis, fromCache = true) }
            inFlight?.takeIf { it.first == key }?.let { (_, d) ->
                try { return Fetched(d.await(), fromCache = true) } catch (e: Throwable) {
                    // Same rule as the id pass: only this caller's own cancellation propagates;
                    // otherwise it starts a fresh run.
                    if (e is CancellationException && !currentCoroutineContext().isActive) throw e
                }
            }
        }
        val deferred = CompletableDeferred<Analysis>()
        // A forced call replaces any earlier in-flight entry, so later callers join this one.
        inFlight = key to deferred
        try {
            val analysis = run()
            // Non-AI or failed analyses are returned but never cached, so the next call recomputes
            // them.
            if (analysis.fromAi && analysis.failure == null) cache = CachedAnalysis(key, analysis)
            deferred.complete(analysis)
            return Fetched(analysis, fromCache = false)
        } catch (e: Throwable) {
            deferred.completeExceptionally(e)
            throw e
        } finally {
            if (inFlight?.second === deferred) inFlight = null
        }
    }
}
