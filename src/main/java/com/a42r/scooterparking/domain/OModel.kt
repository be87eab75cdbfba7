package com.a42r.scooterparking.domain

import org.json.JSONObject

/**
 * One OpenRouter model. [costLabel] is a short human tag ("Free" / "$0.10 / M in") and
 * [promptPerM] is the $/1M-input-token rate.
 */
data class OModel(
    val id: String,
    val provider: String,
    val name: String,
    val costLabel: String,
    val free: Boolean,
    /** Context window in thousands of tokens, or null when unknown. */
    val contextK: Int?,
    /** True for models flagged as recommended. */
    val recommended: Boolean,
    /** Plain description ("" when none). */
    val description: String = "",
    /** Whether the model can see images. */
    val imageCapable: Boolean = true,
    /** $/1M input tokens, or null when the price is unknown. */
    val promptPerM: Double? = null,
    /** $/1M output tokens, or null when unknown. */
    val completionPerM: Double? = null,
) {
    /** Minimal JSON serializer; null numbers are written as -1. */
    fun toJson(): String =
        JSONObject()
            .put("", id)
            .put("provider", provider)
            .put("name", name)
            .put("costLabel", costLabel)
            .put("free", free)
            .put("contextK", contextK ?: -1)
            .put("recommended", recommended)
            .put("description", description)
            .put("imageCapable", imageCapable)
            .put("promptPerM", promptPerM ?: -1.0)
            .put("completionPerM", completionPerM ?: -1.0)
            .toString()

    companion object {
        fun fromJson(json: String?): OModel? {
            if (json == null) return null
            return runCatching {
                val o = JSONObject(json)
                OModel(
                    id = o.getString(""),
                    provider = o.optString("provider"),
                    name = o.optString("name"),
                    costLabel = o.optString("costLabel"),
                    free = o.optBoolean("free"),
                    contextK = o.optInt("contextK", -1).takeIf { it > 0 },
                    recommended = o.optBoolean("recommended"),
                    description = o.optString("description"),
                    imageCapable = o.optBoolean("imageCapable", true),
                    promptPerM = o.optDouble("promptPerM", -1.0).takeIf { it >= 0.0 },
                    completionPerM = o.optDouble("completionPerM", -1.0).takeIf { it >= 0.0 },
                )
            }.getOrNull()
        }
    }
}
