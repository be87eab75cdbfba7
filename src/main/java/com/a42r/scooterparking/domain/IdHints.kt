package com.a42r.scooterparking.domain

import com.a42r.scooterparking.data.BrandRegistry
import org.json.JSONArray
import org.json.JSONObject

/** Per-operator hints on where the vehicle ID is printed and what it looks like. */
object IdHints {
    /** Hand-authored hint for Lime. */
    val LIME_FALLBACK =
        IdHint(
            operator = "Lime",
            locationHint = "rear mudguard (fender) and stem; sometimes the deck",
            format = "^B\\d{4}$",
            example = "B3567 or B3091",
        )

    /** Hand-authored hints, used for operators the server has no hint for. */
    val FALLBACKS: List<IdHint> = listOf(LIME_FALLBACK)

    /** Server-synced hints. */
    @Volatile
    var synced: List<IdHint> = emptyList()

    /** The synced hints merged with the fallbacks. */
    fun current(): List<IdHint> = merge(synced)

    /** Usable server hints first; a fallback is added only for operators the server doesn't cover. */
    fun merge(server: List<IdHint>): List<IdHint> {
        // Drop hints that carry nothing actionable.
        val usable = server.filter { it.hasAny }
        // Operators are compared by canonical key, so a server hint under a variant spelling still
        // suppresses the matching fallback.
        val known = usable.map { key(it.operator) }.toSet()
        // Server hints come first, so a lookup that takes the first match prefers them over
        // fallbacks.
        return usable + FALLBACKS.filter { key(it.operator) !in known }
    }

    /** The hint for [name]: exact operator name first, then the same canonical brand key.
     *  Null for a blank name or when nothing matches. */
    fun forOperator(
        hints: List<IdHint>,
        name: String?,
    ): IdHint? {
        // The trimmed name is used for the exact match; a blank name would otherwise match nothing
        // useful.
        if (name.isNullOrBlank()) return null
        hints.firstOrNull { it.operator.equals(name.trim(), ignoreCase = true) }?.let { return it }
        // Second pass lets "lime" or a registry alias find a hint whose operator text differs.
        val wanted = key(name)
        return hints.firstOrNull { key(it.operator) == wanted }
    }

    /** Parses the API's `operators` array into hints, skipping entries without a name
     *  or without anything actionable. */
    fun parseApi(body: JSONObject): List<IdHint> {
        // A missing or non-array "operators" field yields no hints rather than an error.
        val arr = body.optJSONArray("operators") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Name is required because hints are looked up by operator; a nameless entry could
            // never match.
            val name = str(o, "name") ?: return@mapNotNull null
            IdHint(
                operator = name,
                locationHint = str(o, "id_location_hint"),
                format = str(o, "id_format"),
                example = str(o, "id_example"),
            ).takeIf { it.hasAny }
        }
    }

    /** Cache shape: a flat JSON array of the API's operator objects. */
    fun toJson(hints: List<IdHint>): String =
        JSONArray(
            hints.map { h ->
                JSONObject()
                    .put("name", h.operator)
                    .putOpt("id_location_hint", h.locationHint)
                    .putOpt("id_format", h.format)
                    .putOpt("id_example", h.example)
            },
        ).toString()

    /** Cache parse — never throws (a corrupt blob reads as no hints);
     *  delegates to [parseApi] by wrapping the flat array in its wire envelope. */
    fun fromJson(raw: String?): List<IdHint> =
        runCatching { parseApi(JSONObject().put("operators", JSONArray(raw ?: "[]"))) }
            .getOrDefault(emptyList())

    /** Trimmed string value of [k], or null when it is missing, JSON null or empty. */
    private fun str(o: JSONObject, k: String): String? {
        // isNull is checked first because optString would turn JSON null into the text "null".
        if (o.isNull(k)) return null
        // A non-string value is kept as its string form; only blank results are dropped.
        val v = o.optString(k).trim()
        // A literal "null" string counts as absent.
        return v.takeIf { it.isNotEmpty() && it != "null" }
    }

    /** Lowercased canonical brand name from [BrandRegistry], or the lowercased trimmed name
     *  when the registry doesn't know it. */
    private fun key(name: String): String = BrandRegistry.match(name)?.name?.lowercase() ?: name.trim().lowercase()
}
