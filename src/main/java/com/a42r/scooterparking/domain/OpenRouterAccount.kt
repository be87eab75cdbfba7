package com.a42r.scooterparking.domain

import com.a42r.scooterparking.BuildConfig
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Fetches a key's **max remaining limit in USD**. Combines the per-key cap (`/key`) and
 * the account's prepaid credits (`/credits`); see [BalanceParser] for the combine rule.
 *
 * A key that was *accepted* but whose balance couldn't be read reports an unknown
 * balance (null), never an error.
 */
class OpenRouterAccount(private val baseUrl: String = BuildConfig.OPENROUTER_BASE_URL) {

    internal val http: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()

    /**
     * Max remaining USD for [key], or null if unknown. Cached for [CACHE_MS] per key.
     * Returns unknown for a null or blank key.
     */
    suspend fun balanceUsd(key: String?): Double? = withContext(Dispatchers.IO) {
        if (key.isNullOrBlank()) return@withContext null
        val hit = cached
        if (hit != null && hit.first == key && System.currentTimeMillis() - hit.second < CACHE_MS) {
            return@withContext hit.third
        }
        val keyInfo = get("/key", key)?.let { BalanceParser.parseKey(it) }
        val credits = get("/credits", key)?.let { BalanceParser.parseCredits(it) }
        val balance = BalanceParser.combine(keyInfo, credits)
        cached = Triple(key, System.currentTimeMillis(), balance)
        balance
    }

    /**
     * Check everything at once: [KeyCheck.Invalid] if the key is null or blank or the
     * `/key` call says 401/403; otherwise [KeyCheck.Valid] with the balance combined
     * from `/key` and `/credits` (or unknown). [KeyCheck.Unknown] if we couldn't tell.
     * Seeds the same cache [balanceUsd] uses so a following balance read is free.
     */
    suspend fun check(key: String?): KeyCheck = withContext(Dispatchers.IO) {
        if (key.isNullOrBlank()) return@withContext KeyCheck.Invalid
        val (code, body) = runCatching {
            val req = Request.Builder()
                .url(baseUrl.trimEnd(*charArrayOf()) + "/key")
                .header("Authorization", "Bearer $key")
                .get()
                .build()
            http.newCall(req).execute().use { resp -> resp.code to resp.takeIf { it.isSuccessful }?.body?.string() }
        }.getOrElse { return@withContext KeyCheck.Unknown }
        if (code == 401 || code == 403) return@withContext KeyCheck.Invalid
        if (body == null) return@withContext KeyCheck.Unknown // other HTTP error — don't flag invalid
        val balance = BalanceParser.combine(
            BalanceParser.parseKey(body),
            get("/credits", key)?.let { BalanceParser.parseCredits(it) },
        )
        cached = Triple(key, System.currentTimeMillis(), balance)
        KeyCheck.Valid(balance)
    }

    /**
     * OpenRouter's model list (`/models`, no key needed), for the model pickers; the offline
     * list of [RecommendedModels] when it can't be fetched or read.
     */
    suspend fun models(): List<OModel> = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder().url(baseUrl.trimEnd(*charArrayOf()) + "/models").get().build()
            http.newCall(req).execute().use { resp -> if (resp.isSuccessful) resp.body?.string() else null }
        }.getOrNull()?.let(::parseModels)?.takeIf { it.isNotEmpty() } ?: RecommendedModels.offline
    }

    private fun get(path: String, key: String): String? = runCatching {
        val req = Request.Builder()
            .url(baseUrl.trimEnd(*charArrayOf()) + path)
            .header("Authorization", "Bearer $key")
            .get()
            .build()
        http.newCall(req).execute().use { resp -> if (resp.isSuccessful) resp.body?.string() else null }
    }.getOrNull()

    companion object {
        private const val CACHE_MS = 5 * 60 * 1000L

        /** Last fetched balance: key, fetch time in ms, balance. */
        @Volatile internal var cached: Triple<String, Long, Double?>? = null

        /**
         * The entries of a `/models` reply. Prices come as USD per token and are kept per million
         * tokens; a model is free when both prices are zero. null when the reply can't be read.
         */
        fun parseModels(json: String): List<OModel>? = runCatching {
            val data = JSONObject(json).getJSONArray("data")
            (0 until data.length()).map { i ->
                val o = data.getJSONObject(i)
                val id = o.getString("id")
                val pricing = o.optJSONObject("pricing")
                val prompt = pricing?.optString("prompt")?.toDoubleOrNull()?.times(1_000_000)
                val completion = pricing?.optString("completion")?.toDoubleOrNull()?.times(1_000_000)
                val free = prompt == 0.0 && completion == 0.0
                val inputs = o.optJSONObject("architecture")?.optJSONArray("input_modalities")
                OModel(
                    id = id,
                    provider = id.substringBefore('/'),
                    name = o.optString("name").ifBlank { id },
                    costLabel = when {
                        free -> "Free"
                        prompt != null -> "$" + "%.2f".format(Locale.US, prompt) + " / M in"
                        else -> "Price unknown"
                    },
                    free = free,
                    contextK = o.optInt("context_length", 0).takeIf { it > 0 }?.let { it / 1000 },
                    recommended = RecommendedModels.isRecommended(id),
                    description = o.optString("description"),
                    imageCapable = inputs == null || (0 until inputs.length()).any { inputs.optString(it) == "image" },
                    promptPerM = prompt,
                    completionPerM = completion,
                )
            }
        }.getOrNull()

        /** Drop the cached balance so the next fetch is fresh. */
        fun invalidate() { cached = null }
    }
}
