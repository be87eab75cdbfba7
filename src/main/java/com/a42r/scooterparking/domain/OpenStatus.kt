package com.a42r.scooterparking.domain

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * "Opened by the operator …" from the record's open telemetry.
 * operator_opened_at = strong signal (they viewed a photo in the app);
 * email_opened_at = weak (their mail client loaded the images in our email).
 */
object OpenStatus {

    /**
     * Returns a line describing the operator's open state, or null when there
     * is no record / nothing to show.
     *
     *  - operator_opened_at set → "Opened by the operator <time>"
     *    (…" (N photo views)" when more than one view).
     *  - else email_opened_at set → "Opened by the operator <time>
     *    (email images loaded)".
     *  - neither → null.
     */
    fun line(op: JSONObject?, format: (Long) -> String): String? {
        op ?: return null
        // isNull is checked first because optString turns a JSON null into the text "null".
        val operatorOpenedAt = parseIso(
            if (op.isNull("operator_opened_at")) null else op.optString("operator_opened_at"))
        val emailOpenedAt = parseIso(
            if (op.isNull("email_opened_at")) null else op.optString("email_opened_at"))
        val count = op.optInt("operator_open_count", 0)
        return when {
            // The operator's own open wins over an email open even when both are set and the email
            // one is later.
            operatorOpenedAt != null -> {
                val time = format(operatorOpenedAt)
                // A count of 0 or 1 (or a missing key) adds no suffix; 3 gives " (3 photo views)".
                val views = if (count > 1) " ($count photo views)" else ""
                "Opened by the operator $time$views"
            }
            emailOpenedAt != null ->
                "Opened by the operator ${format(emailOpenedAt)} (email images loaded)"
            else -> null
        }
    }

    /**
     * Parse ISO timestamps — "2026-04-11T17:15:22.456Z",
     * "2026-04-11T17:15:22+00:00", or with no zone — into UTC epoch millis.
     * Returns null for null/blank/unparseable input.
     */
    internal fun parseIso(raw: String?): Long? {
        if (raw.isNullOrBlank()) return null
        var s = raw.trim()
        // Strip a trailing Z.
        s = s.removeSuffix("Z")
        // Cut off everything from the first '+' (a +HH:MM offset).
        s = s.substringBefore('+')
        // Drop fractional seconds (".456").
        if (s.contains('.')) s = s.substringBefore('.')
        return try {
            // Built per call because SimpleDateFormat is not thread-safe; lenient by default, so
            // out-of-range fields roll over instead of failing.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            // A zone-less string is read as UTC too, so "+02:00" and "-05:00" inputs lose their
            // offset; only the wall-clock part is kept.
            sdf.parse(s)?.time
        } catch (_: Throwable) {
            null
        }
    }
}
