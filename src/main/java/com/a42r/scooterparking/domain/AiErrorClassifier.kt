package com.a42r.scooterparking.domain

import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.Locale
import org.json.JSONObject

/**
 * Turns OpenRouter/transport failures into a structured, typed [AiFailure].
 * Inputs are the HTTP status + headers + body for a non-2xx response, the raw
 * body of a 200 that could still be an error, or a thrown exception.
 *
 * Uses only org.json and the JDK, so it's JVM-unit-testable without Android.
 */
object AiErrorClassifier {

    /** A reset further away than this (with nothing remaining) means the daily quota. */
    private const val QUOTA_RESET_MIN_MS = 10 * 60_000L

    /**
     * Classify a non-2xx [status] with its [header] lookup (from a real
     * response or a test map) and raw error [body].
     */
    fun classifyHttp(status: Int, header: (String) -> String?, body: String, model: String, nowMs: Long): AiFailure {
        val err = errorObject(body)
        // A body without an error message falls back to its first 200 characters, so a plain-text
        // or HTML error page still yields something to show.
        val message = err?.optString("message").orEmpty().ifBlank { body.take(200) }
        val meta = err?.optJSONObject("metadata")
        val errorType = meta?.optString("error_type")?.takeIf { it.isNotBlank() }
        val provider = meta?.optString("provider_name")?.takeIf { it.isNotBlank() }
        // A negative or non-numeric Retry-After is dropped as null rather than kept; a date-form
        // Retry-After also reads as null.
        val retryAfter = header("Retry-After")?.trim()?.toLongOrNull()?.takeIf { it >= 0L }
        val xRemaining = header("X-RateLimit-Remaining")?.trim()?.toLongOrNull()
        // A value of 1..99,999,999,999 counts as seconds, so 1,700,000,000 becomes
        // 1,700,000,000,000 ms; larger values, zero and negatives pass through unchanged.
        val resetMs = header("X-RateLimit-Reset")?.trim()?.toLongOrNull()?.let { normaliseEpochMs(it) }
        // Lowercased with Locale.US so the substring checks below don't depend on the device
        // locale.
        val haystack = (message + " " + meta?.optString("raw").orEmpty()).lowercase(Locale.US)

        val kind = when (status) {
            // Only a 429 ever becomes QUOTA_DAILY; a 429 that shows no daily signs is always
            // RATE_LIMITED.
            429 -> if (isDailyQuota(haystack, xRemaining, resetMs, nowMs)) AiFailureKind.QUOTA_DAILY
                   else AiFailureKind.RATE_LIMITED
            402 -> when {
                // An in-flight budget limit or a Retry-After means a temporary
                // limit rather than exhausted credits.
                meta?.optString("limit_source") == "openrouter_in_flight_budget" -> AiFailureKind.RATE_LIMITED
                // Any non-negative Retry-After on a 402 makes it a temporary limit, even with no
                // limit_source.
                retryAfter != null -> AiFailureKind.RATE_LIMITED
                else -> AiFailureKind.CREDITS
            }
            401 -> AiFailureKind.AUTH
            // Without moderation signs a 403 counts as AUTH, which stops the chain instead of
            // trying another model.
            403 -> if ("moderat" in haystack || "flagged" in haystack ||
                errorType?.contains("moderation") == true) AiFailureKind.REJECTED else AiFailureKind.AUTH
            404 -> if ("no endpoints found" in haystack || "no allowed providers" in haystack)
                AiFailureKind.NO_PROVIDER else AiFailureKind.REJECTED
            408, 524, 504 -> AiFailureKind.TIMEOUT
            502, 503 -> AiFailureKind.NO_PROVIDER
            400, 413, 422 -> AiFailureKind.REJECTED
            else -> if (status >= 500) AiFailureKind.UPSTREAM_ERROR else AiFailureKind.REJECTED
        }
        // The message is cut to 300 characters; resetMs is kept for every status, not only 429.
        return AiFailure(kind, status, retryAfter, resetMs, errorType, provider, message.take(300), model)
    }

    /**
     * Classify a 200-OK body that is really an error: an `error` object at the
     * top level (`{"error":{"code":524,...}}`) or inside a choice, no choices,
     * or empty content. Returns null when the body is a healthy completion.
     */
    fun classifyOkBody(body: String, model: String): AiFailure? {
        // Only a body that isn't JSON at all becomes BAD_REPLY, the one kind here that stops the
        // chain.
        val root = runCatching { JSONObject(body) }.getOrElse {
            return AiFailure(AiFailureKind.BAD_REPLY, 200, message = "unreadable response", model = model)
        }
        // The top-level error is checked first, so it wins over any choices in the same body.
        root.optJSONObject("error")?.let { err ->
            val code = err.optInt("code", 0)
            val kind = when (code) {
                524, 504, 408 -> AiFailureKind.TIMEOUT
                502, 503 -> AiFailureKind.NO_PROVIDER
                429 -> AiFailureKind.RATE_LIMITED
                else -> AiFailureKind.UPSTREAM_ERROR
            }
            val meta = err.optJSONObject("metadata")
            return AiFailure(kind, 200, errorType = meta?.optString("error_type")?.takeIf { it.isNotBlank() },
                provider = meta?.optString("provider_name")?.takeIf { it.isNotBlank() },
                message = err.optString("message").take(300), model = model)
        }
        // A missing or empty choices array, or a first entry that isn't an object, counts as no
        // choices; only the first choice is checked.
        val choice = root.optJSONArray("choices")?.optJSONObject(0)
            ?: return AiFailure(AiFailureKind.UPSTREAM_ERROR, 200, message = "no choices", model = model)
        choice.optJSONObject("error")?.let {
            return AiFailure(AiFailureKind.UPSTREAM_ERROR, 200, message = it.optString("message").take(300), model = model)
        }
        val content = choice.optJSONObject("message")?.optString("content").orEmpty()
        // A literal "null" string counts as empty, as happens when a JSON null content is read as
        // a string.
        return if (content.isBlank() || content == "null")
            AiFailure(AiFailureKind.UPSTREAM_ERROR, 200, message = "empty content", model = model)
        else null
    }

    /**
     * Transport-level failure (no HTTP status): connect/read timeouts vs other
     * network trouble.
     */
    fun classifyException(e: Throwable, model: String): AiFailure =
        if (e is SocketTimeoutException || e is InterruptedIOException)
            AiFailure(AiFailureKind.TIMEOUT, message = e.message.orEmpty(), model = model)
        else
            AiFailure(AiFailureKind.NETWORK, message = (e.message ?: e.javaClass.simpleName).take(300), model = model)

    /**
     * The `model` OpenRouter echoes in a successful body; null when absent,
     * blank or unparseable.
     */
    fun answeredModel(body: String): String? =
        runCatching { JSONObject(body).optString("model") }.getOrNull()?.takeIf { it.isNotBlank() }

    private fun isDailyQuota(hay: String, xRemaining: Long?, resetMs: Long?, nowMs: Long): Boolean {
        // Wording in the message or the raw provider text wins over the headers, so a daily quota
        // is found even when no rate-limit headers are sent.
        if ("per-day" in hay || "per day" in hay || "free-models-per-day" in hay) return true
        // X-RateLimit-Remaining: 0 with a reset stamp far in the future means
        // the daily budget rather than a short-term one.
        return xRemaining == 0L && resetMs != null && resetMs - nowMs > QUOTA_RESET_MIN_MS
    }

    private fun errorObject(body: String): JSONObject? =
        runCatching { JSONObject(body).optJSONObject("error") }.getOrNull()

    /** Epoch seconds → epoch ms; values already in ms (≥ 1e11) pass through. */
    private fun normaliseEpochMs(v: Long): Long =
        if (v in 1..99_999_999_999L) v * 1000 else v
}
