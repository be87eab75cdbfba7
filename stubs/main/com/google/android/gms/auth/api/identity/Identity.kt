// Stand-in for Google Play services' Identity API (authorization and the phone-number hint, from
// play-services-auth: a sign-in service, not served here), with only the members the app calls.
// Authorization asks consent once per set of scopes: the first authorize() answers with a
// resolution (a PendingIntent for a consent screen that is not shown); a test answers it by
// returning that PendingIntent's own intent as the result (RESULT_OK), as the screen does when the
// user allows, and any other answer is a cancel. From then on authorize() hands a token at once
// (the grant is kept in the app's preferences, as Play services keeps it for the app). The phone
// hint picker answers with the number in the result's "phone_number" extra.
package com.google.android.gms.auth.api.identity

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

object Identity {
    @JvmStatic
    fun getAuthorizationClient(activity: Activity): AuthorizationClient = AuthorizationClient(activity)

    @JvmStatic
    fun getSignInClient(activity: Activity): SignInClient = SignInClient(activity)
}

class AuthorizationRequest private constructor(internal val scopes: List<String>) {
    class Builder internal constructor() {
        private var scopes: List<String> = emptyList()
        fun setRequestedScopes(requestedScopes: List<Scope>) = apply { scopes = requestedScopes.map { it.scopeUri }.sorted() }
        fun build() = AuthorizationRequest(scopes)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class AuthorizationResult internal constructor(val accessToken: String?, val pendingIntent: PendingIntent?) {
    fun hasResolution(): Boolean = pendingIntent != null
}

class AuthorizationClient internal constructor(private val activity: Activity) {
    private val grants = activity.getSharedPreferences("gms_authorization_standin", Context.MODE_PRIVATE)

    fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> {
        val key = request.scopes.joinToString(" ")
        if (grants.getBoolean(key, false)) return Tasks.forResult(AuthorizationResult(token(), null))
        val consent = Intent(ACTION_CONSENT).setPackage(activity.packageName).putExtra(EXTRA_SCOPES, key)
        val pending = PendingIntent.getActivity(activity, key.hashCode(), consent, PendingIntent.FLAG_IMMUTABLE)
        return Tasks.forResult(AuthorizationResult(null, pending))
    }

    fun getAuthorizationResultFromIntent(data: Intent?): AuthorizationResult {
        if (data?.action != ACTION_CONSENT) throw ApiException(Status(CommonStatusCodes.CANCELED))
        grants.edit().putBoolean(data.getStringExtra(EXTRA_SCOPES).orEmpty(), true).apply()
        return AuthorizationResult(token(), null)
    }

    /**
     * A fresh random string on every call, unlike Play services, which gives a real OAuth access
     * token for the granted scopes.
     */
    private fun token() = "standin-" + UUID.randomUUID()

    private companion object {
        const val ACTION_CONSENT = "com.google.android.gms.auth.api.identity.STANDIN_CONSENT"
        const val EXTRA_SCOPES = "scopes"
    }
}

class GetPhoneNumberHintIntentRequest private constructor() {
    class Builder internal constructor() {
        fun build() = GetPhoneNumberHintIntentRequest()
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class SignInClient internal constructor(private val activity: Activity) {
    fun getPhoneNumberHintIntent(request: GetPhoneNumberHintIntentRequest): Task<PendingIntent> =
        Tasks.forResult(
            PendingIntent.getActivity(activity, 0, Intent(ACTION_PHONE_HINT).setPackage(activity.packageName), PendingIntent.FLAG_IMMUTABLE),
        )

    fun getPhoneNumberFromIntent(data: Intent?): String =
        data?.getStringExtra("phone_number") ?: throw ApiException(Status(CommonStatusCodes.CANCELED))

    private companion object {
        const val ACTION_PHONE_HINT = "com.google.android.gms.auth.api.identity.STANDIN_PHONE_HINT"
    }
}
