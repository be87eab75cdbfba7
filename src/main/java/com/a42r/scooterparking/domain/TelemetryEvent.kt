package com.a42r.scooterparking.domain

import org.json.JSONObject

/** One reporting event. [kind] is sent verbatim; the constants list the known kinds. */
data class TelemetryEvent(
    val kind: String,
    val errorKind: String? = null,
    /** Model id, when known. */
    val model: String? = null,
    /** HTTP status, when known. */
    val httpStatus: Int? = null,
    /** Event time (unix ms) — serialized as the ISO-8601 `at` field. */
    val at: Long,
    val attempts: Int? = null,
    /** Age in seconds. */
    val ageS: Long? = null,
) {
    /**
     * putOpt skips null values, so absent optional fields are omitted from the JSON instead of
     * written as null; fromStored relies on has() to restore them as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("kind", kind)
        .putOpt("error_kind", errorKind)
        .putOpt("model", model)
        .putOpt("http_status", httpStatus)
        .put("at", TelemetryBatch.iso(at))
        .putOpt("attempts", attempts)
        .putOpt("age_s", ageS)

    /** Storage form: unix-ms `at_ms` in place of the ISO `at`. */
    internal fun toStored(): JSONObject = toJson()
        .put("at_ms", at).also { it.remove("at") }

    /**
     * Known kinds only; kind is not checked against this list.
     */
    companion object {
        const val DRAFT_CREATED = "draft_created"
        const val DRAFT_PROCESSED = "draft_processed"
        const val DRAFT_LODGED = "draft_lodged"
        const val DRAFT_DISCARDED = "draft_discarded"
        const val AI_UNAVAILABLE = "ai_unavailable"
        const val FALLBACK_USED = "fallback_used"

        /**
         * Reverses toStored: reads unix-ms `at_ms`, not ISO `at`. Any missing required key or
         * wrong type (no `kind` or `at_ms`) yields null rather than throwing, so a corrupt stored
         * entry is dropped, not fatal.
         */
        internal fun fromStored(o: JSONObject): TelemetryEvent? = runCatching {
            TelemetryEvent(
                kind = o.getString("kind"),
                errorKind = if (o.has("error_kind")) o.optString("error_kind") else null,
                model = if (o.has("model")) o.optString("model") else null,
                httpStatus = if (o.has("http_status")) o.getInt("http_status") else null,
                at = o.getLong("at_ms"),
                attempts = if (o.has("attempts")) o.getInt("attempts") else null,
                ageS = if (o.has("age_s")) o.getLong("age_s") else null,
            )
        }.getOrNull()
    }
}
