package com.a42r.scooterparking.cloud

import com.a42r.scooterparking.BuildConfig
import android.content.Context
import android.net.Uri
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Thin OkHttp client for /api/v1.
 *
 * Failed HTTP responses surface as [HttpError]. Authed calls go through [call]:
 * on a 401, email sessions are forgotten and the error is rethrown; other
 * sessions get one forced token refresh and a single retry.
 */
class CloudApi(
    private val context: Context,
    /** The server's base URL, without a trailing slash. */
    val baseUrl: String = BuildConfig.API_BASE_URL.trimEnd('/'),
) {
    /**
     * The write timeout is the longest of the three because uploadReport sends every JPEG byte
     * array in a single request body.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** The website's base URL, without a trailing slash. */
    val cloudBase: String get() = BuildConfig.WEB_BASE_URL.trimEnd('/')

    /**
     * The website's sign-in page on [base], going on to [next] once signed in; a blank [email]
     * leaves the address for the person to enter.
     */
    fun startSignInUrl(email: String, base: String, next: String): String =
        "$base/signin?next=" + Uri.encode(next) + if (email.isBlank()) "" else "&email=" + Uri.encode(email)

    private val json = "application/json".toMediaType()
    private val jpeg = "image/jpeg".toMediaType()

    class HttpError(
        val code: Int,
        message: String,
        /** Server `reason` from the error body, else null. */
        val reason: String? = null,
        /** Parsed JSON error body when there is one. */
        val body: JSONObject? = null,
    ) : IOException(message) {
        /** The server doesn't support the endpoint (404/405). */
        val isUnsupported get() = code == 404 || code == 405

        /** `resend_wait` from the body when present and non-negative, else null. */
        val resendWait get() = body?.optInt("resend_wait", -1)?.takeIf { it >= 0 }
    }

    // ---- data ops ------------------------------------------------------------

    /** POST /api/v1/reports (multipart). Returns the server's JSON response. */
    suspend fun uploadReport(
        report: JSONObject,
        images: List<ByteArray>,
        photoLinks: Boolean = false,
        beacon: Boolean = false,
    ): JSONObject {
        // Each part is a form field; the report travels as one JSON string in the "report" field.
        val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
        mb.addFormDataPart("report", report.toString())
        // The beacon flag is only sent together with photo_links; when photoLinks is false, beacon
        // is ignored.
        if (photoLinks) {
            mb.addFormDataPart("photo_links", "1")
            if (beacon) mb.addFormDataPart("beacon", "1")
        }
        // All images share the field name "images" and are named from 1, so three photos become
        // photo_1.jpg, photo_2.jpg and photo_3.jpg. An empty list sends the report part alone.
        images.forEachIndexed { i, bytes ->
            mb.addFormDataPart("images", "photo_${i + 1}.jpg", bytes.toRequestBody(jpeg))
        }
        return call("POST", "/api/v1/reports", mb.build())
    }

    /** POST /api/v1/reports/{publicId}/photo-links — {beacon}. */
    suspend fun photoLinks(publicId: String, beacon: Boolean): JSONObject =
        call(
            "POST", "/api/v1/reports/$publicId/photo-links",
            JSONObject().put("beacon", beacon).toString().toRequestBody(json),
        )

    /** GET /api/v1/reports — the account's reports. `{reports:[…]}` */
    suspend fun myReports(): JSONObject = call("GET", "/api/v1/reports", null)

    // ---- profile ---------------------------------------------------------------

    /** GET /api/v1/me — the profile. */
    suspend fun getMe(): JSONObject = call("GET", "/api/v1/me", null)

    /**
     * PUT /api/v1/me — {public_name, leaderboard_opt_in}; a null name is sent
     * as an empty string.
     */
    suspend fun putMe(publicName: String?, leaderboardOptIn: Boolean): JSONObject =
        call(
            "PUT", "/api/v1/me",
            JSONObject().put("public_name", publicName ?: "")
                .put("leaderboard_opt_in", leaderboardOptIn)
                .toString().toRequestBody(json),
        )

    /**
     * PATCH /api/v1/me — partial profile.
     * Null fields are left out of the body.
     */
    suspend fun patchProfile(name: String?, phone: String?, contactEmail: String?): JSONObject =
        call(
            "PATCH", "/api/v1/me",
            JSONObject().put("display_name", name).put("phone", phone).put("contact_email", contactEmail)
                .toString().toRequestBody(json),
        )

    /** DELETE /api/v1/me — deletes the server account. */
    suspend fun deleteMe(): JSONObject = call("DELETE", "/api/v1/me", null)

    // ---- auth ----------------------------------------------------------------

    /** GET /api/v1/auth/methods — unauthenticated. */
    suspend fun authMethods(): JSONObject = send("GET", "/api/v1/auth/methods", null, token = null)

    /** POST /api/v1/auth/register — {invite_code?}; a blank code is left out. */
    suspend fun register(inviteCode: String?): JSONObject =
        call("POST", "/api/v1/auth/register", jsonBody("invite_code" to inviteCode?.takeIf { it.isNotBlank() }))

    /**
     * POST /api/v1/auth/signout — sent with the given [token] and an empty JSON
     * body, without the 401 refresh of [call].
     */
    suspend fun signOut(token: String): JSONObject =
        send("POST", "/api/v1/auth/signout", jsonBody(), token = token)

    // ---- identities ------------------------------------------------------------

    /** GET /api/v1/me/identities — the account's linked identities. */
    suspend fun identities(): JSONObject = call("GET", "/api/v1/me/identities", null)

    /**
     * POST /api/v1/me/identities/email-link — link an email identity to this
     * account: {id_token, contact}.
     */
    suspend fun linkEmail(emailLinkIdToken: String, useForReports: Boolean): JSONObject =
        call(
            "POST", "/api/v1/me/identities/email-link",
            JSONObject().put("id_token", emailLinkIdToken).put("contact", useForReports)
                .toString().toRequestBody(json),
        )

    /**
     * POST /api/v1/me/identities/google — link this account to a Google identity:
     * {id_token}.
     */
    suspend fun linkGoogle(firebaseIdToken: String): JSONObject =
        call("POST", "/api/v1/me/identities/google", jsonBody("id_token" to firebaseIdToken))

    /** DELETE /api/v1/me/identities/{id} — unlink. */
    suspend fun removeIdentity(id: Long): JSONObject =
        call("DELETE", "/api/v1/me/identities/$id", null)

    /**
     * Null values are skipped, so jsonBody() with no fields, or with only null values, sends "{}".
     */
    private fun jsonBody(vararg fields: Pair<String, String?>): RequestBody =
        JSONObject().apply {
            for ((k, v) in fields) if (v != null) put(k, v)
        }.toString().toRequestBody(json)

    // ---- core ----------------------------------------------------------------

    /** Authed call with the 401 one-refresh contract. */
    private suspend fun call(
        method: String,
        path: String,
        body: RequestBody?,
    ): JSONObject {
        // The session kind is read before the request, so the 401 branch follows the session that
        // supplied this token.
        val isEmail = CloudAuth.isEmailSession(context)
        // Without a token this fails before any network request, with the same 401 type a server
        // rejection would produce. It is thrown outside the try, so no refresh is attempted.
        val token = CloudAuth.bearerToken(context) ?: throw HttpError(401, "not signed in")
        return try {
            send(method, path, body, token)
        } catch (e: HttpError) {
            // Only a 401 gets special handling; every other status reaches the caller unchanged.
            if (e.code != 401) throw e
            // Email sessions: forget the stored session and surface the 401.
            if (isEmail) {
                CloudAuth.forgetEmailSession(context)
                throw e
            }
            // Other sessions: one forced token refresh and a single retry.
            val fresh = CloudAuth.bearerToken(context, forceRefresh = true)
                ?: throw HttpError(401, "not signed in")
            // The retry happens once. Any failure here, including a second 401, propagates without
            // another refresh.
            send(method, path, body, fresh)
        }
    }

    private suspend fun send(
        method: String,
        path: String,
        body: RequestBody?,
        token: String?,
    ): JSONObject {
        // The URL is plain concatenation, so baseUrl must not end with a slash. A null token sends
        // no Authorization header at all.
        val req = Request.Builder()
            .url(baseUrl + path)
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .method(method, body)
            .build()
        // The blocking execute runs on the IO dispatcher. The response is closed by use, and a
        // missing body reads as "".
        val (code, text) = withContext(Dispatchers.IO) {
            http.newCall(req).execute().use { it.code to (it.body?.string().orEmpty()) }
        }
        // A blank body becomes an empty object. Text that is not JSON becomes null, so a success
        // still returns an empty object and an error falls back to the raw text.
        val parsed = runCatching { if (text.isBlank()) JSONObject() else JSONObject(text) }.getOrNull()
        if (code !in 200..299) {
            // Error message: the body's `detail`, else its `error`, else the
            // status code with the start of the raw body.
            val detail = parsed?.optString("detail").orEmpty()
            // Missing keys give "", so the message falls through from detail to error to the
            // status line. For example, a 502 with an HTML body gives "HTTP 502: " followed by the
            // first 200 characters of that body.
            val message = detail.ifBlank { parsed?.optString("error").orEmpty() }
                .ifBlank { "HTTP $code: ${text.take(200)}" }
            // The body's `reason`, if it has a meaningful one.
            val reason = parsed?.optString("reason")?.takeIf { it.isNotBlank() && it != "null" }
            // The reason excludes the literal "null", which optString returns for a JSON null
            // value.
            throw HttpError(code, message, reason, parsed)
        }
        // Callers always receive an object on success, never null.
        return parsed ?: JSONObject()
    }
}
