// Stand-in for Firebase Auth (a sign-in service, not served here), with only the members the app
// calls. It "sends" an e-mail link by keeping it in [FirebaseAuth.sentLinks] (its continue URL
// carries the code on, as Firebase's action page hands it to the app), signs in any link it
// sent (once, to the address it was sent to) and any Google ID token, and hands out ID tokens
// "fb-<uid>" that the local backend replacement accepts.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import java.util.UUID

class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

class FirebaseUser internal constructor(val uid: String, val email: String?) {
    /**
     * forceRefresh is ignored; in Firebase, true fetches a new token from the server.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult("fb-$uid"))
}

class GetTokenResult internal constructor(val token: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

open class AuthCredential internal constructor(val provider: String)

class GoogleAuthCredential internal constructor(val idToken: String?) : AuthCredential("google.com")

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = GoogleAuthCredential(idToken)
}

class ActionCodeSettings private constructor(val url: String, val handleCodeInApp: Boolean, val androidPackageName: String?) {
    class Builder internal constructor() {
        private var url = ""
        private var handleCodeInApp = false
        private var packageName: String? = null
        fun setUrl(url: String) = apply { this.url = url }
        fun setHandleCodeInApp(status: Boolean) = apply { handleCodeInApp = status }
        /**
         * Only the package name is kept; Firebase also acts on the install flag and minimum
         * version.
         */
        fun setAndroidPackageName(packageName: String, installIfNotAvailable: Boolean, minimumVersion: String?) =
            apply { this.packageName = packageName }
        /**
         * The domain is dropped; Firebase builds the link on it.
         */
        fun setLinkDomain(domain: String) = this
        fun build() = ActionCodeSettings(url, handleCodeInApp, packageName)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class FirebaseAuth private constructor() {
    /** A link this stand-in sent: the address and the link the e-mail would carry. */
    data class SentLink(val email: String, val link: String)

    var currentUser: FirebaseUser? = null
        private set

    fun sendSignInLinkToEmail(email: String, settings: ActionCodeSettings): Task<Void?> {
        if (!email.contains('@')) return Tasks.forException(FirebaseAuthException("ERROR_INVALID_EMAIL", "Badly formatted e-mail"))
        val code = UUID.randomUUID().toString()
        val link = "https://auth.local/__/auth/action?mode=signIn&oobCode=$code&continueUrl=" + Uri.encode("${settings.url}?mode=signIn&oobCode=$code")
        synchronized(codes) { codes[code] = email }
        synchronized(sentLinks) { sentLinks += SentLink(email, link) }
        return Tasks.forResult(null)
    }

    fun isSignInWithEmailLink(link: String): Boolean = "mode=signIn" in link && "oobCode=" in link

    fun signInWithEmailLink(email: String, link: String): Task<AuthResult> {
        val code = Regex("[?&]oobCode=([^&]+)").find(link)?.groupValues?.get(1)
        val sentTo = synchronized(codes) { code?.let { codes[it] } }
            ?: return Tasks.forException(FirebaseAuthException("ERROR_INVALID_ACTION_CODE", "The action code is invalid."))
        if (!sentTo.equals(email, ignoreCase = true)) {
            return Tasks.forException(FirebaseAuthException("ERROR_INVALID_EMAIL", "The email does not match the link."))
        }
        synchronized(codes) { codes.remove(code) }
        return Tasks.forResult(AuthResult(signIn(FirebaseUser("email:${email.lowercase()}", email))))
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val token = (credential as? GoogleAuthCredential)?.idToken
        if (token.isNullOrBlank()) {
            return Tasks.forException(FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The credential is malformed."))
        }
        return Tasks.forResult(AuthResult(signIn(FirebaseUser("google:$token", null))))
    }

    fun signOut() {
        currentUser = null
    }

    private fun signIn(user: FirebaseUser) = user.also { currentUser = it }

    companion object {
        private val instances = HashMap<String, FirebaseAuth>()
        private val codes = HashMap<String, String>()

        /** Every e-mail link sent, oldest first. */
        val sentLinks = mutableListOf<SentLink>()

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseAuth = synchronized(instances) {
            instances.getOrPut(app.name) { FirebaseAuth() }
        }
    }
}
