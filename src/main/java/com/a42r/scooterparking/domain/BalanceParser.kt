package com.a42r.scooterparking.domain

import org.json.JSONObject

/** Parsers for OpenRouter balance responses. */
object BalanceParser {
    data class KeyInfo(val freeTier: Boolean?, val limitRemaining: Double?)

    /**
     * Any parse failure or missing "data" object yields null rather than throwing.
     */
    fun parseKey(json: String): KeyInfo? = runCatching {
        val d = JSONObject(json).getJSONObject("data")
        KeyInfo(
            freeTier = if (d.has("is_free_tier") && !d.isNull("is_free_tier")) d.getBoolean("is_free_tier") else null,
            limitRemaining = if (d.has("limit_remaining") && !d.isNull("limit_remaining")) d.getDouble("limit_remaining") else null,
        )
    }.getOrNull()

    /** Remaining credits, or null when the totals are missing or the result is NaN. */
    fun parseCredits(json: String): Double? = runCatching {
        val d = JSONObject(json).getJSONObject("data")
        // Both totals are needed; with either missing the credits are unknown, not zero.
        if (!d.has("total_credits") || !d.has("total_usage")) null
        else d.getDouble("total_credits") - d.getDouble("total_usage")
    }.getOrNull()?.takeIf { !it.isNaN() }

    /**
     * Combines key and credit balances. Null means unknown, 0.0 means a free-tier
     * or exhausted key, positive means usable.
     */
    fun combine(key: KeyInfo?, creditsRemaining: Double?): Double? = when {
        key?.freeTier == true -> 0.0
        // The lower of the credits and the key limit wins, floored at zero: credits 5.0 with a 2.5
        // limit gives 2.5, and credits -1.0 gives 0.0.
        creditsRemaining != null -> minOf(creditsRemaining, key?.limitRemaining ?: creditsRemaining).coerceAtLeast(0.0)
        else -> null
    }
}
