package com.a42r.scooterparking.domain

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure telemetry batch & persistence helpers. Events are queued FIFO up to
 * [MAX_QUEUED] and drained up to [MAX_EVENTS_PER_POST] per upload. No Android
 * deps, so the queue logic is JVM-unit-testable.
 */
object TelemetryBatch {

    /** Max events carried by a single POST. */
    const val MAX_EVENTS_PER_POST = 100

    /** Bounded local backlog. Oldest events are dropped past this cap. */
    const val MAX_QUEUED = 500

    /** Serialise an epoch-millis instant to ISO-8601 (UTC). */
    fun iso(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

    /** Append [e], capping the queue at the most recent [MAX_QUEUED] events. */
    fun append(queue: List<TelemetryEvent>, e: TelemetryEvent): List<TelemetryEvent> =
        (queue + e).takeLast(MAX_QUEUED)

    /** The next upload batch: up to [MAX_EVENTS_PER_POST] events in FIFO (oldest-first) order. */
    fun nextBatch(queue: List<TelemetryEvent>): List<TelemetryEvent> = queue.take(MAX_EVENTS_PER_POST)

    /**
     * Build the reporting POST body: `{ install, app_version, events: [...] }`.
     * Only ever carries one ≤[MAX_EVENTS_PER_POST] batch.
     */
    fun payload(installId: String, appVersion: String, events: List<TelemetryEvent>): String {
        // Throws IllegalArgumentException for an oversized list, so callers should pass a slice
        // from nextBatch.
        require(events.size <= MAX_EVENTS_PER_POST) { "at most $MAX_EVENTS_PER_POST events per post" }
        return JSONObject()
            .put("install", installId)
            .put("app_version", appVersion)
            .put("events", JSONArray().also { a -> events.forEach { a.put(it.toJson()) } })
            .toString()
    }

    /** Serialise the queue to one JSON string for persistence. */
    fun encodeQueue(q: List<TelemetryEvent>): String =
        JSONArray().also { a -> q.forEach { a.put(it.toStored()) } }.toString()

    /** Parse a persisted queue back, tolerating a missing/blank/corrupt store (-> empty). */
    fun decodeQueue(s: String?): List<TelemetryEvent> = runCatching {
        // Returns from decodeQueue directly, since runCatching inlines its block; null or blank
        // input yields an empty queue.
        if (s.isNullOrBlank()) return emptyList()
        // Malformed JSON throws here and is caught by runCatching, also yielding an empty queue.
        // Non-object entries and entries that fromStored maps to null are dropped individually.
        val a = JSONArray(s)
        (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { o -> TelemetryEvent.fromStored(o) } }
    }.getOrDefault(emptyList())

    /**
     * Decide whether the install token rotates for the month [nowMonth] ("yyyy-MM").
     * The token regenerates when the stored id is missing or blank or the stored
     * month differs from [nowMonth], so cross-report correlation is bounded to a
     * calendar month. Returns the (id, month) to persist; [gen] is invoked only on
     * regeneration — otherwise the stored pair is returned unchanged.
     */
    fun rotatedInstallId(
        storedId: String?,
        storedMonth: String?,
        nowMonth: String,
        gen: () -> String,
    ): Pair<String, String> =
        if (storedId != null && storedId.isNotBlank() && storedMonth == nowMonth) storedId to nowMonth
        else gen() to nowMonth

    /** The "yyyy-MM" month key for an epoch-millis instant (UTC), for token rotation. */
    fun month(ms: Long): String =
        SimpleDateFormat("yyyy-MM", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))
}
