/*
 * Flags a model as recommended when its id contains any listed fragment, and supplies a fixed
 * offline list of three models, each marked recommended and with no price.
 */
package com.a42r.scooterparking.domain

/**
 * Recommended models, matched by a substring of the model id.
 */
object RecommendedModels {
    val idContains = listOf(
        "gemini-2.5-flash", "gemini-2.0-flash",
        "gpt-4o-mini", "gpt-4o",
        "claude-3-haiku", "claude-3.5-haiku",
        "qwen-2.5-vl", "qwen-2-vl",
        "pixtral", "llama-3.2-11b-vision",
        "nemotron-3.5-super-vl",
    )

    fun isRecommended(id: String): Boolean {
        // Only the id is lowercased, so the fragments must be written in lowercase; because
        // matching is by substring, "gpt-4o" also matches any id containing "gpt-4o-mini".
        val lower = id.lowercase()
        return idContains.any { lower.contains(it) }
    }

    /** Offline fallback list; prices are unknown. */
    val offline: List<OModel> = listOf(
        "google/gemini-2.5-flash" to "Gemini 2.5 Flash",
        "google/gemini-2.5-flash-lite" to "Gemini 2.5 Flash Lite",
        "openai/gpt-4o-mini" to "GPT-4o mini",
    ).map { (id, name) ->
        OModel(
            id = id, provider = id.substringBefore('/'), name = name,
            costLabel = "Price unknown (offline)", free = false, contextK = null, completionPerM = null, recommended = true,
        )
    }
}
