package com.a42r.scooterparking.domain

import com.a42r.scooterparking.BuildConfig
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Sends operator emails via the Gmail API (`users.messages.send`
 * over raw MIME), authorized on-device with scope `gmail.send`.
 *
 * [authorize] returns [Auth.Token] when a prior grant still holds,
 * otherwise a PendingIntent the UI must launch. After the user approves,
 * [tokenFromResult] extracts the token from the result
 * [android.content.Intent]. [send] then posts the message with that
 * bearer token on the IO dispatcher.
 */
object GmailSender {

    const val SCOPE_SEND = "https://www.googleapis.com/auth/gmail.send"

    /** Result of an authorization attempt. */
    sealed class Auth {
        /** Grant still holds — an access token, ready to send. */
        data class Token(val accessToken: String) : Auth()

        /** User must consent — launch [pendingIntent] for a result, then call [tokenFromResult]. */
        data class NeedsConsent(val pendingIntent: PendingIntent) : Auth()
    }

    /** Outcome of a successful send. */
    data class Sent(val messageId: String, val threadId: String?)

    /**
     * Checks whether the gmail.send grant is still valid.
     *
     * - Token → ready to send.
     * - NeedsConsent → launch the PendingIntent to obtain it.
     */
    suspend fun authorize(activity: Activity): Auth = suspendCancellableCoroutine { cont ->
        val request = AuthorizationRequest.builder()
            .setRequestedScopes(listOf(Scope(SCOPE_SEND)))
            .build()
        Identity.getAuthorizationClient(activity)
            .authorize(request)
            .addOnSuccessListener { result ->
                val pending = result.pendingIntent
                // Consent is checked first: a result needing resolution is reported as
                // NeedsConsent even if a token field is present.
                when {
                    // Consent required and the service supplied a PendingIntent we can launch directly.
                    result.hasResolution() && pending != null -> cont.resume(Auth.NeedsConsent(pending))
                    // The blank check runs before the non-null assertion, so the assertion cannot
                    // fire here.
                    !result.accessToken.isNullOrBlank() -> cont.resume(Auth.Token(result.accessToken!!))
                    else -> cont.resumeWithException(GmailException("Google returned no access token."))
                }
            }
            .addOnFailureListener { cont.resumeWithException(it) }
    }

    /**
     * Extracts the granted token from the consent Activity's result [data].
     * Call this with the result of launching [Auth.NeedsConsent.pendingIntent].
     */
    fun tokenFromResult(activity: Activity, data: Intent?): String {
        val result = Identity.getAuthorizationClient(activity)
            .getAuthorizationResultFromIntent(data)
        // A null token means the user declined or the result Intent carried no grant; both surface
        // as the same exception.
        return result.accessToken ?: throw GmailException("Gmail permission was not granted.")
    }

    /**
     * Builds and sends the operator email over raw MIME through the Gmail
     * `users.messages.send` REST endpoint.
     */
    suspend fun send(
        accessToken: String,
        to: String,
        subject: String,
        body: String,
        attachments: List<File>,
        extras: MimeExtras = MimeExtras(),
    ): Sent = withContext(Dispatchers.IO) {
        val mime = OperatorEmail.mime(to, subject, body, attachments, extras = extras)
        // The media upload endpoint takes the raw RFC 822 message directly, so no base64 JSON
        // wrapping is needed.
        val req = Request.Builder()
            .url("${BuildConfig.GMAIL_BASE_URL}/upload/gmail/v1/users/me/messages/send?uploadType=media")
            .header("Authorization", "Bearer $accessToken")
            .post(mime.toRequestBody("message/rfc822".toMediaType()))
            .build()
        // The response is closed by use even when the call fails, and execute blocks, which is why
        // the whole send runs on the IO dispatcher.
        http.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // Gmail errors usually carry a JSON body with error.message; when the body is not
                // that shape, the raw text is kept but cut to 200 characters so an HTML error page
                // cannot flood the message.
                val gmailMsg = runCatching {
                    JSONObject(raw).getJSONObject("error").getString("message")
                }.getOrNull()
                throw GmailException(
                    "Gmail send failed (HTTP ${resp.code}): ${gmailMsg ?: raw.take(200)}",
                    httpCode = resp.code,
                )
            }
            val json = JSONObject(raw)
            Sent(
                messageId = json.getString("id"),
                threadId = json.optString("threadId").ifBlank { null },
            )
        }
    }

    /**
     * httpCode is set only for HTTP failures from send; authorization failures leave it null.
     */
    class GmailException(message: String, val httpCode: Int? = null) : Exception(message)

    /**
     * Write gets the longest timeout because the upload carries every attachment in one MIME body.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
}
