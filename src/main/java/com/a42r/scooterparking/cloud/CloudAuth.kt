package com.a42r.scooterparking.cloud

import com.a42r.scooterparking.BuildConfig
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.ActionCodeSettings
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.tasks.await

/**
 * Firebase Auth + Android Credential Manager Google Sign-In, plus Firebase
 * email-link sign-in with a stored email-session token.
 *
 * [FirebaseApp]'s own `initializeApp` is triggered here lazily, not at
 * process start.
 */
object CloudAuth {

    /** Whether the cloud backend URL is configured at all. */
    fun isConfigured(context: Context): Boolean =
        BuildConfig.API_BASE_URL.isNotBlank()

    fun googleAvailable(context: Context): Boolean =
        app(context) != null && webClientId(context) != null

    /** Whether this build can do the email-link paths. Unlike
     *  [googleAvailable], this does not need a web OAuth client id. */
    fun emailLinkAvailable(context: Context): Boolean = app(context) != null

    /**
     * Reuses the default app, never the secondary link app. If initialization throws or finds no
     * config, this returns null and every caller treats Firebase as unavailable.
     */
    private fun app(context: Context): FirebaseApp? =
        FirebaseApp.getApps(context).firstOrNull { it.name == FirebaseApp.DEFAULT_APP_NAME }
            ?: runCatching { FirebaseApp.initializeApp(context.applicationContext) }.getOrNull()

    private fun auth(context: Context): FirebaseAuth? = app(context)?.let(FirebaseAuth::getInstance)

    private fun webClientId(context: Context): String? {
        val id = context.resources.getIdentifier("default_web_client_id", "string", context.packageName)
        // getIdentifier returns 0 when the resource is absent; a blank value counts as absent too.
        return if (id != 0) context.getString(id).takeIf { it.isNotBlank() } else null
    }

    private const val PREFS = "spc_cloud_auth"
    private const val KEY_TOKEN = "app_token"
    private const val KEY_EMAIL = "app_token_email"
    private const val KEY_PENDING_LINK = "pending_email_link"

    /** Name of the secondary Firebase app used only for email-link linking. */
    private const val LINK_APP = "spc-email-link"

    /** Resolved once; call sites can be hit concurrently, so initialization
     *  is synchronized. `EncryptedSharedPreferences.create` is comparatively
     *  expensive, so it is not repeated on every call. */
    @Volatile private var cachedPrefs: SharedPreferences? = null
    /**
     * Double-checked: the volatile read skips the lock once cached, and the second check inside
     * the lock stops two threads from both creating the preferences.
     */
    private fun prefs(context: Context): SharedPreferences = cachedPrefs ?: synchronized(this) {
        cachedPrefs ?: EncryptedSharedPreferences.create(
            PREFS,
            MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
            context.applicationContext,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        ).also { cachedPrefs = it }
    }
    fun currentUser(context: Context): FirebaseUser? = auth(context)?.currentUser
    /**
     * A failure to open or decrypt the preferences reads as no token, which makes the session look
     * signed out of email.
     */
    private fun appToken(context: Context): String? =
        runCatching { prefs(context).getString(KEY_TOKEN, null) }.getOrNull()

    fun isSignedIn(context: Context): Boolean = appToken(context) != null || currentUser(context) != null

    /**
     * The stored email is only reported while an email-session token exists; otherwise the
     * Firebase user's email is used.
     */
    fun email(context: Context): String? = if (appToken(context) != null)
        runCatching { prefs(context).getString(KEY_EMAIL, null) }.getOrNull()
    else
        currentUser(context)?.email

    fun isEmailSession(context: Context): Boolean = appToken(context) != null

    /** The continue URL Firebase embeds in the email link, chosen by purpose. */
    private fun continueUrl(purpose: EmailLinkPurpose): String {
        val base = BuildConfig.API_BASE_URL.trimEnd('/')
        val path = if (purpose == EmailLinkPurpose.ADD_EMAIL) "/me/signin-methods/email/finish" else "/signin/finish"
        return base + path
    }

    private fun actionCodeSettings(context: Context, purpose: EmailLinkPurpose): ActionCodeSettings =
        ActionCodeSettings.newBuilder()
            .setUrl(continueUrl(purpose))
            .setHandleCodeInApp(true)
            .setAndroidPackageName(context.packageName, false, null)
            .apply {
                // Firebase's *.firebaseapp.com domains are reserved; only a
                // custom link domain is set.
                val domain = "your-project.firebaseapp.com"
                // The default "your-project.firebaseapp.com" value ends in the reserved suffix, so
                // no link domain is set with it.
                if (domain.isNotBlank() && !domain.endsWith(".firebaseapp.com")) {
                    setLinkDomain(domain)
                }
            }
            .build()

    suspend fun sendEmailLink(
        context: Context,
        email: String,
        purpose: EmailLinkPurpose,
        invite: String? = null,
        contact: Boolean = false,
    ) {
        val auth = auth(context) ?: error("Email sign-in isn't configured in this build")
        auth.sendSignInLinkToEmail(email, actionCodeSettings(context, purpose)).await()
        // Saved only after the send succeeds, so a failed send leaves any earlier pending link in
        // place. A blank invite is stored as null.
        val pending = PendingEmailLink(
            email,
            purpose,
            invite?.takeIf { it.isNotBlank() },
            contact,
            System.currentTimeMillis(),
        )
        // apply() writes asynchronously; the in-memory value is visible to later reads at once.
        prefs(context).edit().putString(KEY_PENDING_LINK, pending.toJson()).apply()
    }

    fun pendingEmailLink(context: Context): PendingEmailLink? {
        val pending = runCatching {
            PendingEmailLink.fromJson(prefs(context).getString(KEY_PENDING_LINK, null))
        }.getOrNull()
        // Unreadable, missing or stale entries all read as no pending link; the stale entry itself
        // stays stored until forgotten or overwritten.
        return if (pending != null && pending.isFresh(System.currentTimeMillis())) pending else null
    }

    fun forgetPendingEmailLink(context: Context) {
        runCatching { prefs(context).edit().remove(KEY_PENDING_LINK).apply() }
    }

    fun isEmailLink(context: Context, link: String): Boolean =
        auth(context)?.isSignInWithEmailLink(link) == true

    suspend fun signInWithEmailLink(context: Context, email: String, link: String): FirebaseUser {
        val auth = auth(context) ?: error("Email sign-in isn't configured in this build")
        // The email is trimmed here but not when it is sent; the Firebase call needs the same
        // address the link was sent to.
        val result = auth.signInWithEmailLink(email.trim(), link).await()
        val user = result.user ?: error("Firebase sign-in returned no user")
        // Clears the stored email token after the Firebase sign-in succeeds, so bearerToken falls
        // through to this user's ID token. If sign-in throws, the old session is kept.
        forgetEmailSession(context)
        return user
    }

    /**
     * Sign in with an email link in a secondary Firebase Auth instance, then
     * return that instance's ID token, so the primary user is not replaced.
     * The secondary instance is signed out in every outcome.
     */
    suspend fun emailLinkTokenForLinking(context: Context, email: String, link: String): String {
        val primary = app(context) ?: error("Email sign-in isn't configured in this build")
        // Reuses the named secondary app if an earlier call created it, because initializing a
        // FirebaseApp under a name that already exists throws. It copies the primary's options so
        // the email link is checked against the same project.
        val app = FirebaseApp.getApps(context).firstOrNull { it.name == LINK_APP }
            ?: FirebaseApp.initializeApp(context.applicationContext, primary.options, LINK_APP)
        val auth = FirebaseAuth.getInstance(app)
        return try {
            val result = auth.signInWithEmailLink(email.trim(), link).await()
            val user = result.user ?: error("Firebase sign-in returned no user")
            // Forces a refresh so the token is newly minted for this sign-in rather than taken
            // from a cache.
            user.getIdToken(true).await().token ?: error("Firebase returned no token")
        } finally {
            // Runs even when sign-in or token fetch throws, so the secondary instance never keeps
            // a session that a later call would find.
            auth.signOut()
        }
    }

    /** Runs the Google Sign-In popup, then fully replaces any email-link
     *  session. Never call this when Google is merely being linked as
     *  another method — see [googleTokenForLinking]. */
    suspend fun signIn(activity: Activity): FirebaseUser {
        val user = firebaseGoogleSignIn(activity)
        // Cleared after the Google sign-in succeeds; a cancelled chooser or failed sign-in leaves
        // the email session in place.
        forgetEmailSession(activity)
        return user
    }

    private suspend fun firebaseGoogleSignIn(activity: Activity, into: FirebaseAuth? = auth(activity)): FirebaseUser {
        val auth = into ?: error("Google sign-in isn't configured in this build")
        val webClientId = webClientId(activity) ?: error("google-services.json has no web client id")
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(GetSignInWithGoogleOption.Builder(webClientId).build())
            .build()
        val result = CredentialManager.create(activity).getCredential(activity, request)
        val credential = result.credential
        // Only the Google ID-token custom credential is accepted; any other credential Credential
        // Manager returns is rejected.
        if (credential !is CustomCredential ||
            credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            error("Unexpected credential type")
        }
        val googleCredential = GoogleIdTokenCredential.createFrom(credential.data)
        // The second argument is the access token, which is not needed because the ID token alone
        // is exchanged.
        val firebaseCredential = GoogleAuthProvider.getCredential(googleCredential.idToken, null)
        return auth.signInWithCredential(firebaseCredential).await().user
            ?: error("Firebase sign-in returned no user")
    }

    /** Drives the same Google account chooser only to mint an ID token for
     *  linking. It signs in the secondary link instance, so the signed-in
     *  user is not replaced, and signs that instance out again before
     *  returning. */
    suspend fun googleTokenForLinking(activity: Activity): String {
        val primary = app(activity) ?: error("Google sign-in isn't configured in this build")
        // The same secondary app as emailLinkTokenForLinking.
        val auth = FirebaseAuth.getInstance(FirebaseApp.getApps(activity).firstOrNull { it.name == LINK_APP }
            ?: FirebaseApp.initializeApp(activity.applicationContext, primary.options, LINK_APP))
        val user = firebaseGoogleSignIn(activity, auth)
        val token = user.getIdToken(true).await().token ?: error("Google returned no token")
        auth.signOut()
        return token
    }

    /** Clears this app's identity: backend session, stored email session,
     *  Firebase and Credential Manager's local Google state. */
    suspend fun signOut(context: Context) {
        // Backend sign-out is best effort: a failure is swallowed so the local state below is
        // still cleared.
        appToken(context)?.let { runCatching { CloudApi(context).signOut(it) } }
        forgetEmailSession(context)
        auth(context)?.signOut()
        runCatching {
            // Also best effort; a failure here does not undo the sign-outs above.
            CredentialManager.create(context).clearCredentialState(ClearCredentialStateRequest())
        }
    }

    /** Drops the stored email-session token and its email. */
    fun forgetEmailSession(context: Context) {
        runCatching { prefs(context).edit().remove(KEY_TOKEN).remove(KEY_EMAIL).apply() }
    }

    /**
     * The token authenticated backend calls present: the stored email-session
     * token if there is one, otherwise the Firebase user's ID token.
     */
    suspend fun bearerToken(context: Context, forceRefresh: Boolean = false): String? {
        // The stored email token wins over any Firebase user, so both being present means requests
        // go out under the email session.
        appToken(context)?.let { return it }
        return currentUser(context)?.getIdToken(forceRefresh)?.await()?.token
    }
}
