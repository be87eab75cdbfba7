package com.a42r.scooterparking.domain

import com.a42r.scooterparking.BuildConfig
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Asks the website that holds the pending report to send another confirmation
 * link, and reads the report's status back.
 *
 * The resend request identifies the phone with the `X-SPC-Device` header; the
 * status request passes the same install id as the `device` query parameter.
 *
 * The status-code → [Resend] mapping is a pure companion function.
 */
class WebsiteLodger(
    private val installId: String,
    private val baseUrl: String = BuildConfig.API_BASE_URL,
) {
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    sealed class Resend {
        /** A fresh confirmation e-mail is on its way (or was just sent). */
        data class Sent(val emailHint: String, val waitSec: Long) : Resend()

        /** The anti-spam cool-down; show the server's message, don't retry early. */
        data class TooSoon(val waitSec: Long, val message: String) : Resend()

        /** The website has stopped waiting for this report — no point resending. */
        data class NotPending(val status: String, val message: String) : Resend()

        /** Anything else (network, unknown report, server error). */
        data class Failed(val message: String) : Resend()
    }

    /**
     * POST `/api/v1/lodge/{ref}/resend`. When [bearer] is given and not blank it
     * is sent as the `Authorization` header.
     */
    suspend fun resendConfirmation(ref: String, bearer: String? = null): Resend = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/api/v1/lodge/$ref/resend")
            .header("X-SPC-Device", installId)
            .header("X-SPC-App-Version", "0.2.18")
            .apply { if (!bearer.isNullOrBlank()) header("Authorization", "Bearer $bearer") }
            .post(ByteArray(0).toRequestBody(null)) // empty POST
            .build()
        try {
            http.newCall(req).execute().use { resp ->
                parseResend(resp.code, resp.body?.string().orEmpty(), resp.header("Retry-After")?.toLongOrNull())
            }
        } catch (e: IOException) {
            Resend.Failed("Couldn't reach ${baseUrl.removePrefix("https://")} — check your connection.")
        }
    }

    /**
     * The report's status string, or null when the website can't be asked
     * (offline, server error) or returns no status.
     */
    suspend fun status(ref: String): String? = withContext(Dispatchers.IO) {
        val url = "${baseUrl.trimEnd('/')}/api/v1/lodge/$ref" +
            "?device=" + URLEncoder.encode(installId, "UTF-8")
        val req = Request.Builder().url(url).get().build()
        try {
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                runCatching { JSONObject(resp.body?.string().orEmpty()).optString("status") }
                    .getOrNull()?.takeIf { it.isNotBlank() }
            }
        } catch (e: IOException) {
            null
        }
    }

    companion object {
        /** Maps the website's response to a [Resend]; an unparsable body counts as empty JSON. */
        fun parseResend(code: Int, body: String, retryAfter: Long?): Resend {
            val json = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
            return when {
                // 2xx — link sent.
                code in 200..299 && json.optBoolean("sent") -> Resend.Sent(
                    emailHint = json.optString("email_hint"),
                    waitSec = json.optLong("resend_wait", 60L),
                )
                // Back off by the server's resend_wait, falling back to Retry-After, then 60 s.
                code == 429 -> {
                    val wait = json.optLong("resend_wait", retryAfter ?: 60L).coerceAtLeast(1L)
                    Resend.TooSoon(
                        waitSec = wait,
                        message = json.optString("message")
                            .ifBlank { "Please wait $wait seconds before asking for another email." },
                    )
                }
                code == 409 -> Resend.NotPending(
                    status = json.optString("status"),
                    message = json.optString("message", "This report is no longer waiting for confirmation."),
                )
                code == 404 -> Resend.Failed(
                    "The website doesn't know this report from this phone.",
                )
                else -> Resend.Failed(
                    json.optString("message").ifBlank { "The website returned an error ($code)." },
                )
            }
        }
    }
}
