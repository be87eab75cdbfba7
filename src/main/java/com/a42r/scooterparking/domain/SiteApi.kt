package com.a42r.scooterparking.domain

import com.a42r.scooterparking.BuildConfig
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lightweight site API calls.
 */
class SiteApi(private val baseUrl: String = BuildConfig.API_BASE_URL) {

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Operator ID hints from the server. Best-effort: null on any failure. */
    suspend fun operatorIdHints(): List<IdHint>? = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url("${baseUrl.trimEnd(*charArrayOf())}/api/v1/operators").get().build()
            http.newCall(req).execute().use { if (!it.isSuccessful) return@withContext null
                IdHints.parseApi(JSONObject(it.body?.string() ?: ""))
            }
        } catch (_: Throwable) { null }
    }

    /**
     * The multi-device flag from the server's config. Best-effort — a failure
     * returns null.
     */
    suspend fun multiDevice(): Boolean? = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url("${baseUrl.trimEnd(*charArrayOf())}/api/v1/config").get().build()
            http.newCall(req).execute().use { if (!it.isSuccessful) return@withContext null
                parseMultiDevice(JSONObject(it.body?.string() ?: ""))
            }
        } catch (_: Throwable) { null }
    }

    companion object {
        /** `multi_device >= 1` from a server-config payload. */
        fun parseMultiDevice(o: JSONObject): Boolean =
            o.optInt("multi_device", 0) >= 1

        fun parseResult(o: JSONObject): DuplicateResult {
            val dup = o.optBoolean("possible_duplicate")
            val reason = o.optString("reason").takeIf { it.isNotBlank() && it != "null" }
            val ago = o.optString("last_reported_ago").takeIf { it.isNotBlank() && it != "null" }
            val byYou = o.optBoolean("by_you")
            return DuplicateResult(dup, reason, ago, byYou, parseDetails(o))
        }

        /** Trimmed string value of [k], or null when absent, JSON null, empty or "null". */
        private fun str(o: JSONObject, k: String): String? {
            if (o.isNull(k)) return null
            return o.optString(k).trim().takeIf { it.isNotEmpty() && it != "null" }
        }

        fun parseDetails(o: JSONObject): DuplicateDetails? {
            val d = o.optJSONObject("details") ?: return null
            // Non-finite distances are dropped rather than converted.
            val distance = if (d.has("distance_m") && !d.isNull("distance_m")) {
                d.optDouble("distance_m").takeIf { it.isFinite() }?.toInt()
            } else null
            return DuplicateDetails(
                operator   = str(d, "operator"),
                deviceId   = str(d, "device_id"),
                own        = d.optBoolean(""),
                lodgedAt   = str(d, "lodged_at"),
                distanceM  = distance,
                ref        = str(d, "ref"),
            )
        }

        /**
         * Human-readable wording for a `last_reported_ago` value.
         */
        fun agoText(ago: String?): String = when {
            ago == null -> "recently"
            ago == "" -> "less than an hour ago"
            ago == "" -> ""
            ago == "earlier" -> "a while ago"
            ago.first().isDigit() -> ago + ""
            else -> ago
        }

        /**
         * Labelled rows for the details that are present, with the field labels
         * fixed client-side.
         */
        fun detailRows(d: DuplicateDetails?, formatTime: (String) -> String?): List<Pair<String, String>> {
            if (d == null) return emptyList()
            return buildList {
                (if (d.own) d.ref else null)?.let { add("Your report" to it) }
                d.lodgedAt?.let { formatTime(it)?.let { t -> add("Reported" to t) } }
                d.distanceM?.let {
                    add("Distance" to if (it < 1000) "$it m from here" else "%.1f km from here".format(Locale.US, it / 1000.0))
                }
                d.operator?.let  { add("Operator" to it) }
                d.deviceId?.let  { add("Vehicle ID" to it) }
            }
        }

        fun parseResults(o: JSONObject, n: Int): List<DuplicateResult?>? {
            val arr = o.optJSONArray("results") ?: return null
            // Per-item parsing: a missing entry yields null for that device.
            return (0 until n).map { i ->
                arr.optJSONObject(i)?.let { parseResult(it) }
            }
        }

        fun note(r: DuplicateResult): String {
            val ago = r.lastReportedAgo?.let { if (it.startsWith("<") || it.first().isDigit()) it + "" else it } ?: "recently"
            val who = if (r.byYou) "You reported it" else "Reported"
            return "$who $ago — switched off; include it anyway?"
        }
    }

    /** One parsed duplicate-check result (single or batch). */
    data class DuplicateResult(
        val possibleDuplicate: Boolean,
        val reason: String?,
        val lastReportedAgo: String?,
        val byYou: Boolean,
        /** Structured detail of the best matching report, when the API sent one. */
        val details: DuplicateDetails? = null,
    ) {
        val sameDevice: Boolean get() = possibleDuplicate && reason == "same_device_recent"
    }

    /**
     * Details of the best match, as returned by the API.
     */
    data class DuplicateDetails(
        /** Operator of the matching report. */
        val operator: String?,
        val deviceId: String?,
        /** True when the match is one of your own reports; false if the field is absent. */
        val own: Boolean,
        /** When the matching report was lodged. */
        val lodgedAt: String? = null,
        /** How far the matching report is from the position being logged (metres). */
        val distanceM: Int? = null,
        /** Opaque public ref of the matching report. */
        val ref: String? = null,
    )

    suspend fun duplicates(
        devices: List<Pair<String, String>>,    // (operator, deviceId)
        lat: Double?, lng: Double?, token: String? = null,
    ): List<DuplicateResult?>? = withContext(Dispatchers.IO) {
        if (devices.isEmpty()) return@withContext emptyList()
        try {
            // Try batch request
            val body = JSONObject()
                .put("operator_name", devices[0].first)
                .put("device_id", devices[0].second)
                .putOpt("lat", lat).putOpt("lng", lng)
                .put("devices", JSONArray(devices.map { (op, did) ->
                    JSONObject().put("operator_name", op).put("device_id", did)
                }))
            val resp = post(body, token) ?: return@withContext null
            // Check if batch supported (presence of "results" array)
            val results = parseResults(resp, devices.size)
            if (results != null) {
                // Batch supported: first result carries the top-level details, rest from results
                listOf(results.firstOrNull()?.copy(details = parseDetails(resp)) ?: parseResult(resp)) + results.drop(1)
            } else {
                // Fallback: fire additional calls for devices 2+
                devices.mapIndexed { idx, (op, did) ->
                    if (idx == 0) {
                        parseResult(resp)
                    } else {
                        val single = JSONObject().put("operator_name", op).put("device_id", did)
                            .putOpt("lat", lat).putOpt("lng", lng)
                        val r = post(single, token) ?: return@mapIndexed null
                        parseResult(r)
                    }
                }
            }
        } catch (_: Throwable) { null }
    }

    /** Single-device duplicate check; null on any failure. */
    suspend fun duplicate(operator: String, deviceId: String?, lat: Double?, lng: Double?,
                          token: String? = null): DuplicateResult? = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().put("operator_name", operator)
                .putOpt("device_id", deviceId?.takeIf { it.isNotBlank() })
                .putOpt("lat", lat).putOpt("lng", lng)
            post(body, token)?.let { parseResult(it) }
        } catch (_: Throwable) { null }
    }

    // Helpers
    private fun post(body: JSONObject, token: String? = null): JSONObject? {
        val req = Request.Builder()
            .url("${baseUrl.trimEnd(*charArrayOf())}/api/v1/reports/duplicate-check")
            .apply { if (!token.isNullOrBlank()) header("Authorization", "Bearer $token") }
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        return http.newCall(req).execute().use { r ->
            if (r.isSuccessful) JSONObject(r.body?.string() ?: "") else null
        }
    }
}
