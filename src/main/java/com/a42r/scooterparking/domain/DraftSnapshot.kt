package com.a42r.scooterparking.domain

import org.json.JSONArray
import org.json.JSONObject

/**
 * The serialisable subset of an in-progress report: the user's choices and structural report
 * state, written to and read back from JSON. It carries no image bytes.
 *
 * The cached analysis and its fingerprint ride along so a restore can reuse them; both are
 * written only when both are present.
 */
data class DraftSnapshot(
    val reportDirId: String,
    val brandText: String = "",
    val deviceId: String = "",
    val otherOperator: Boolean = false,
    val otherOperatorEmail: String = "",
    val urgent: Boolean = false,
    val violations: List<String> = emptyList(),
    val notes: String = "",
    /** Privacy choice names keyed by finding id. */
    val privacyChoices: Map<String, String> = emptyMap(),
    /** User-authored redaction regions keyed by id. */
    val redactions: Map<String, UserRedaction> = emptyMap(),
    /** The user's per-finding keeps keyed by photo path; only overridden findings are read back. */
    val privacyOverrides: Map<String, List<PrivacyFinding>> = emptyMap(),
    val deviceFix: DraftLocation? = null,
    val exifFix: DraftLocation? = null,
    /** EXIF capture timestamp paired with [exifFix]; null when absent. */
    val exifTakenAt: Long? = null,
    val requestedModel: String = "",
    val firstFailureKind: String = "",
    val firstHttpStatus: Int? = null,
    val analysedByFallback: Boolean = false,
    /** The user chose the manual path — keep their fields. */
    val keepFields: Boolean = false,
    /** Per-photo include choice keyed by path. */
    val photoChoice: Map<String, Boolean> = emptyMap(),
    /** Which kind of review the draft restores to; written only when not the default. */
    val kind: DraftKind = DraftKind.AI_UNAVAILABLE,
    /** The per-device outcome, display order preserved. */
    val devices: List<DeviceDraft> = emptyList(),
    /** The extra-devices stepper count. */
    val moreDevices: Int = 0,
    /** Explicit multi-device choice; null when not set. */
    val multiDevice: Boolean? = null,
    /** Whether the user set the multi-device choice themselves. */
    val multiDeviceUserSet: Boolean = false,
    /** The cached analysis JSON; [cachedFingerprint] is its token. */
    val cachedAnalysis: String = "",
    val cachedFingerprint: String = "",
) {
    /** The device fix when present, otherwise the EXIF fix. */
    val preferredFix: DraftLocation? get() = deviceFix ?: exifFix

    /**
     * Whether this draft asks for the multi-device flow — explicit [multiDevice], or inferred
     * from more than one device or any extra devices.
     */
    val multiDeviceOn: Boolean get() = multiDevice ?: (devices.size > 1 || moreDevices > 0)

    fun toJson(): String {
        // "v" marks the snapshot format version; fromJson does not read it.
        val obj = JSONObject()
            .put("v", 1)
            .put("reportDirId", reportDirId)
            .put("brandText", brandText)
            .put("deviceId", deviceId)
            .put("otherOperator", otherOperator)
            .put("otherOperatorEmail", otherOperatorEmail)
            .put("urgent", urgent)
            .put("violations", JSONArray(violations))
            .put("notes", notes)
            .put("privacyChoices", JSONObject(privacyChoices))
        if (redactions.isNotEmpty()) {
            obj.put(
                "redactions",
                JSONObject().apply { redactions.forEach { (id, r) -> put(id, PrivacyJson.redactionToJson(r)) } },
            )
        }
        if (privacyOverrides.isNotEmpty()) {
            obj.put(
                "privacyOverrides",
                JSONObject().apply {
                    // Each kept list is serialised in its stored order; the reader filters it
                    // again to overridden findings only.
                    privacyOverrides.forEach { (photo, kept) ->
                        put(photo, JSONArray().apply { kept.forEach { put(PrivacyJson.toJson(it)) } })
                    }
                },
            )
        }
        // putOpt skips null values, so absent fixes, timestamp and HTTP status produce no key at
        // all, and the reader checks has() to restore null.
        obj
            .putOpt("deviceFix", deviceFix?.let(::locJson))
            .putOpt("exifFix", exifFix?.let(::locJson))
            .putOpt("exifTakenAt", exifTakenAt)
            .put("requestedModel", requestedModel)
            .put("firstFailureKind", firstFailureKind)
            .putOpt("firstHttpStatus", firstHttpStatus)
            .put("analysedByFallback", analysedByFallback)
        // Optional flags and collections are written only when they differ from the value the
        // reader falls back to (false, empty, zero), keeping drafts small; an empty map or list
        // reads back as empty, not null.
        if (keepFields) obj.put("keepFields", true)
        // Written only when it differs from the default the reader falls back to.
        if (kind != DraftKind.AI_UNAVAILABLE) obj.put("kind", kind.wire)
        if (photoChoice.isNotEmpty()) obj.put("photoChoice", JSONObject(photoChoice))
        if (devices.isNotEmpty()) obj.put("devices", JSONArray(devices.map { it.toJson() }))
        if (moreDevices > 0) obj.put("moreDevices", moreDevices)
        obj.putOpt("multiDevice", multiDevice)
        if (multiDeviceUserSet) obj.put("multiDeviceUserSet", true)
        // Both halves must be non-blank to be written, because a fingerprint without its analysis,
        // or the reverse, could not be reused on restore; on read, a missing pair comes back as
        // two empty strings.
        if (cachedAnalysis.isNotBlank() && cachedFingerprint.isNotBlank()) {
            obj.put("cachedAnalysis", cachedAnalysis).put("cachedFingerprint", cachedFingerprint)
        }
        return obj.toString()
    }

    companion object {
        /**
         * atMs is written only when present, matching the has("at") check in loc.
         */
        private fun locJson(l: DraftLocation) = JSONObject()
            .put("lat", l.lat)
            .put("lng", l.lng)
            .putOpt("acc", l.accuracyM?.toDouble())
            .putOpt("at", l.atMs)

        private fun loc(o: JSONObject?): DraftLocation? {
            // A fix missing either coordinate is treated as no fix at all, rather than defaulting
            // the missing one to zero.
            if (o == null || !o.has("lat") || !o.has("lng")) return null
            return DraftLocation(
                lat = o.getDouble("lat"),
                lng = o.getDouble("lng"),
                accuracyM = o.optDouble("acc").takeIf { !it.isNaN() }?.toFloat(),
                atMs = if (o.has("at")) o.getLong("at") else null,
            )
        }

        /**
         * Null when [json] is absent, blank, or cannot be parsed into a snapshot.
         */
        fun fromJson(json: String?): DraftSnapshot? = runCatching {
            // The early return leaves fromJson directly with null; runCatching turns any parse or
            // type failure below (malformed JSON, a non-string violation, a non-boolean photo
            // choice) into null as well, so one bad field discards the whole snapshot rather than
            // half-restoring it.
            if (json.isNullOrBlank()) return null
            val o = JSONObject(json)
            val choices = o.optJSONObject("privacyChoices")
            val redactionsJson = o.optJSONObject("redactions")
            val overridesJson = o.optJSONObject("privacyOverrides")
            val photoChoice = o.optJSONObject("photoChoice")
            val violations = o.optJSONArray("violations")
            DraftSnapshot(
                reportDirId = o.optString("reportDirId"),
                brandText = o.optString("brandText"),
                deviceId = o.optString("deviceId"),
                otherOperator = o.optBoolean("otherOperator"),
                otherOperatorEmail = o.optString("otherOperatorEmail"),
                urgent = o.optBoolean("urgent"),
                violations = violations?.let { arr -> (0 until arr.length()).map { arr.getString(it) } } ?: emptyList(),
                notes = o.optString("notes"),
                privacyChoices = choices?.let { c -> c.keys().asSequence().associateWith { c.getString(it) } }
                    ?: emptyMap(),
                redactions = redactionsJson?.let { r ->
                    r.keys().asSequence().mapNotNull { id ->
                        PrivacyJson.redactionFromJson(r.optJSONObject(id))?.let { id to it }
                    }.toMap()
                } ?: emptyMap(),
                privacyOverrides = overridesJson?.let { r ->
                    r.keys().asSequence().mapNotNull { photo ->
                        val kept = PrivacyJson.findings(r.optJSONArray(photo)).filter { it.overridden }
                        // Photos whose stored findings hold no overridden entry are dropped
                        // entirely, so a round trip can shrink privacyOverrides; only the user's
                        // explicit keeps survive.
                        if (kept.isEmpty()) null else photo to kept
                    }.toMap()
                } ?: emptyMap(),
                deviceFix = loc(o.optJSONObject("deviceFix")),
                exifFix = loc(o.optJSONObject("exifFix")),
                exifTakenAt = if (o.has("exifTakenAt")) o.getLong("exifTakenAt") else null,
                requestedModel = o.optString("requestedModel"),
                firstFailureKind = o.optString("firstFailureKind"),
                firstHttpStatus = if (o.has("firstHttpStatus")) o.getInt("firstHttpStatus") else null,
                analysedByFallback = o.optBoolean("analysedByFallback"),
                keepFields = o.optBoolean("keepFields"),
                photoChoice = photoChoice?.let { p -> p.keys().asSequence().associateWith { p.getBoolean(it) } }
                    ?: emptyMap(),
                kind = DraftKind.fromWire(o.optString("kind")),
                devices = o.optJSONArray("devices")?.let { arr ->
                    (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(DeviceDraft::fromJson) }
                } ?: emptyList(),
                moreDevices = o.optInt("moreDevices", 0),
                multiDevice = if (o.has("multiDevice") && !o.isNull("multiDevice")) o.optBoolean("multiDevice") else null,
                multiDeviceUserSet = o.optBoolean("multiDeviceUserSet"),
                cachedAnalysis = o.optString("cachedAnalysis"),
                cachedFingerprint = o.optString("cachedFingerprint"),
            )
        }.getOrNull()
    }
}
