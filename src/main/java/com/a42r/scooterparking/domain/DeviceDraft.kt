package com.a42r.scooterparking.domain

import org.json.JSONArray
import org.json.JSONObject

/**
 * One micromobility device the user reported.
 * @property deviceId left blank when the sticker is marked unreadable ([idUnreadable]).
 */
data class DeviceDraft(
    val operator: String = "",
    val otherOperator: Boolean = false,
    val otherOperatorEmail: String = "",
    val deviceId: String = "",
    val idUnreadable: Boolean = false,
    val kind: DeviceKind? = null,
    val description: String = "",
    /** Index into the session's photo list; null when the device has no own photo. */
    val photo: Int? = null,
    /** Optional box `[x, y, w, h]` of the device within [photo]. */
    val box: List<Float>? = null,
    /** False when the user dismissed this item; it is kept but marked as excluded. */
    val included: Boolean = true,
    /** AI confidence for the operator reading; 0 when unknown. */
    val operatorConfidence: Float = 0f,
    val idConfidence: Float = 0f,
    /** True once the user manually corrected the operator name. */
    val operatorEdited: Boolean = false,
    /** True once the user manually corrected the sticker ID. */
    val idEdited: Boolean = false,
    /** Optional note about this item; null when there's nothing to report. Not part of the wire JSON. */
    val duplicateNote: String? = null,
    /** Per-device urgency flag; null when not assessed. Included in the wire JSON. */
    val urgent: Boolean? = null,
) {
    /** The [DeviceMerge]-normalised ID used for de-duplication. */
    val normId: String get() = DeviceMerge.norm(deviceId)

    /** Local JSON form with every field. */
    fun toJson(): JSONObject = JSONObject()
        .put("operator", operator)
        .apply {
            // The e-mail is stored only alongside the flag, and fromJson reads both with
            // blank/false defaults when they are absent.
            if (otherOperator) put("otherOperator", true).put("otherOperatorEmail", otherOperatorEmail)
        }
        .put("deviceId", deviceId)
        .apply { if (idUnreadable) put("idUnreadable", true) }
        .putOpt("kind", kind?.name)
        .apply { if (description.isNotBlank()) put("description", description) }
        .putOpt("photo", photo)
        .apply { box?.let { put("box", JSONArray(it.map { v -> v.toDouble() })) } }
        .put("included", included)
        .put("operatorConfidence", operatorConfidence)
        .put("idConfidence", idConfidence)
        .apply {
            // Edit flags are written only when set, since fromJson reads a missing key as false.
            if (operatorEdited) put("operatorEdited", true)
            if (idEdited) put("idEdited", true)
        }
        .putOpt("duplicateNote", duplicateNote)
        .putOpt("urgent", urgent)

    /**
     * Wire JSON sent to the server.
     * @param photoIndex maps this device's local photo index to its wire index; when it returns null,
     *   the photo and box are left out.
     * @param withOtherEmail include `other_operator_email`.
     */
    fun toWire(withOtherEmail: Boolean, photoIndex: (Int) -> Int? = { it }): JSONObject = JSONObject()
        .put("operator", operator)
        .apply { if (withOtherEmail && otherOperator && otherOperatorEmail.isNotBlank()) put("other_operator_email", otherOperatorEmail) }
        .put("device_id", deviceId)
        .apply { if (deviceId.isBlank() || idUnreadable) put("id_unreadable", true) }
        .putOpt("kind", kind?.name)
        .apply { if (description.isNotBlank()) put("description", description.take(200)) }
        .apply {
            // Photo and box are written only together: a box without a wire photo index would have
            // nothing to refer to.
            photo?.let(photoIndex)?.let { idx ->
                put("photo", idx)
                box?.let { put("box", JSONArray(it.map { v -> v.toDouble() })) }
            }
        }
        .putOpt("urgent", urgent)
        .put("ai_confidence", JSONObject().put("brand", operatorConfidence).put("id", idConfidence))
        .put("included", included)

    companion object {
        // Unknown kind names become null instead of throwing, and a box that does not have exactly
        // four numbers is dropped.
        fun fromJson(o: JSONObject): DeviceDraft = DeviceDraft(
            operator = o.optString("operator"),
            otherOperator = o.optBoolean("otherOperator"),
            otherOperatorEmail = o.optString("otherOperatorEmail"),
            deviceId = o.optString("deviceId"),
            idUnreadable = o.optBoolean("idUnreadable"),
            kind = o.optString("kind").ifBlank { null }?.let { k -> DeviceKind.entries.firstOrNull { it.name == k } },
            description = o.optString("description"),
            photo = if (o.has("photo") && !o.isNull("photo")) o.optInt("photo") else null,
            box = o.optJSONArray("box")?.let { a -> List(a.length()) { a.optDouble(it).toFloat() } }
                ?.takeIf { it.size == 4 },
            included = o.optBoolean("included", true),
            operatorConfidence = o.optDouble("operatorConfidence", 0.0).toFloat(),
            idConfidence = o.optDouble("idConfidence", 0.0).toFloat(),
            operatorEdited = o.optBoolean("operatorEdited"),
            idEdited = o.optBoolean("idEdited"),
            duplicateNote = if (o.has("duplicateNote") && !o.isNull("duplicateNote")) o.optString("duplicateNote").takeIf(String::isNotBlank) else null,
            urgent = if (o.has("urgent") && !o.isNull("urgent")) o.optBoolean("urgent") else null,
        )

        /**
         * Serialises devices as a JSON array, or as `{"devices":[...],"more":N}` when [more] > 0.
         * [listFromJson]/[moreFromJson] read this format.
         */
        fun listToJson(devices: List<DeviceDraft>, more: Int = 0): String {
            // Uses the local toJson form, so duplicateNote and edit flags survive a round trip,
            // unlike the wire form.
            val arr = JSONArray(devices.map { it.toJson() })
            // With nothing in overflow the bare array is written, which keeps the older array-only
            // format readable by both parsers.
            return if (more > 0) JSONObject().put("devices", arr).put("more", more).toString() else arr.toString()
        }

        /** Parse a stored devices JSON — an array, or the `{"devices":[...], "more":N}` envelope. */
        fun listFromJson(json: String?): List<DeviceDraft> {
            if (json.isNullOrBlank()) return emptyList()
            val s = json.trim()
            // The envelope form is detected by its leading brace; a malformed envelope or one
            // without a "devices" array yields an empty list.
            val arr = if (s.startsWith("{")) runCatching { JSONObject(s).optJSONArray("devices") }.getOrNull()
            else runCatching { JSONArray(s) }.getOrNull()
            // Entries that are not JSON objects are skipped instead of failing the whole list, and
            // unparseable input gives an empty list rather than an exception.
            return arr?.let { a -> (0 until a.length()).mapNotNull { i -> a.optJSONObject(i)?.let(::fromJson) } } ?: emptyList()
        }

        /** The `more` count from the envelope format (0 for the bare-array format / no overflow). */
        fun moreFromJson(json: String?): Int {
            val s = json?.trim().orEmpty()
            // A bare array, blank input or null carries no overflow count, so 0 is returned
            // without parsing.
            if (!s.startsWith("{")) return 0
            // The count is clamped to 0..99, so a negative or oversized stored value cannot reach
            // callers; parse errors give 0.
            return (runCatching { JSONObject(s).optInt("more", 0) }.getOrDefault(0)).coerceIn(0, DeviceMerge.MAX_MORE)
        }
    }
}
