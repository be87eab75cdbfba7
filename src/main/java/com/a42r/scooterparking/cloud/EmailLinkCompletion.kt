package com.a42r.scooterparking.cloud

import android.content.Context
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuthException
import java.io.IOException

/**
 * Finishes an email-link attempt.
 *
 * The two purposes behave differently:
 *
 *  - [EmailLinkPurpose.SIGN_IN] — sign in with the link (skipped when the
 *    same address is already signed in), then register with the server.
 *  - [EmailLinkPurpose.ADD_EMAIL] — add this address as a sign-in route
 *    to the *already signed-in* account. Nobody new is signed in.
 */
object EmailLinkCompletion {

    /**
     * The link and the ID token minted from it to complete linking. A
     * retry with the same link reuses the token instead of spending the
     * link a second time.
     *
     * Memory only.
     */
    @Volatile
    private var spent: Pair<String, String>? = null

    /**
     * Returns the line to show the user on success. Failure is thrown as
     * an [EmailLinkFailure].
     */
    suspend fun complete(
        context: Context,
        link: String,
        email: String,
        purpose: EmailLinkPurpose,
        invite: String?,
        contact: Boolean,
    ): String {
        val api = CloudApi(context)
        try {
            when (purpose) {
                EmailLinkPurpose.SIGN_IN -> {
                    // Already signed in as this address: no need to spend
                    // the link.
                    val current = CloudAuth.currentUser(context)?.email
                    if (current == null || !current.equals(email.trim(), ignoreCase = true)) {
                        CloudAuth.signInWithEmailLink(context, email, link)
                    }
                    try {
                        // Runs even when sign-in was skipped, so an already signed-in user is
                        // still registered with the invite.
                        api.register(invite)
                    } catch (he: CloudApi.HttpError) {
                        // A server without this function leaves the
                        // sign-in standing.
                        if (!he.isUnsupported) {
                            // A refused sign-in keeps no partial state.
                            CloudAuth.signOut(context)
                            // Both are cleared before throwing, so a refused registration leaves
                            // neither a session nor a link to retry.
                            CloudAuth.forgetPendingEmailLink(context)
                            throw EmailLinkFailure(
                                message = he.message ?: "Sign-in was refused.",
                                retry = false,
                            )
                        }
                    }
                }

                EmailLinkPurpose.ADD_EMAIL -> {
                    // Checked before any token is minted, so the link is not spent when there is
                    // no account to attach it to.
                    if (!CloudAuth.isSignedIn(context)) {
                        // A link arrived but there's nobody to attach
                        // it to. Tell the user rather than guessing at
                        // an account.
                        throw EmailLinkFailure(
                            message = "Sign in to the app first, then add the address again.",
                            retry = false,
                        )
                    }

                    val previous = spent
                    // The cached token is reused only for the exact same link; any other link
                    // mints a fresh token and replaces the cache, so it holds at most one link at
                    // a time.
                    val token = if (previous != null && previous.first == link) {
                        previous.second
                    } else {
                        CloudAuth.emailLinkTokenForLinking(context, email, link).also {
                            // Cached before linkEmail runs, so a failed or retried server call
                            // does not spend the link a second time.
                            spent = link to it
                        }
                    }

                    try {
                        api.linkEmail(token, contact)
                    } catch (he: CloudApi.HttpError) {
                        // A server refusal ends this arrival; the cached token stays, and a retry
                        // with the same link reuses it.
                        CloudAuth.forgetPendingEmailLink(context)
                        throw EmailLinkFailure(
                            message = he.message ?: "The address couldn't be added.",
                            retry = false,
                        )
                    }
                }
            }

            // Done with this arrival, so it isn't completed again later.
            CloudAuth.forgetPendingEmailLink(context)
            // Reached only after every step succeeded; no failure path above ever reports an
            // outcome.
            EmailLinkEvents.finished(EmailLinkOutcome(purpose, email, System.currentTimeMillis()))
            return if (purpose == EmailLinkPurpose.ADD_EMAIL) {
                "$email is now linked to your account — you can sign in with it."
            } else {
                "Signed in as $email."
            }
        } catch (e: EmailLinkFailure) {
            // Already worded for the user; pass it on unchanged.
            throw e
        } catch (e: FirebaseAuthException) {
            val raw = EmailLinkErrors.forComplete(e.errorCode, e.message)
            // Matched against the wording EmailLinkErrors returns for a spent or expired link.
            val used = raw == EmailLinkErrors.EXPIRED
            // Only a spent or expired link is dropped; other auth errors keep the pending link so
            // the user can try again.
            if (used) CloudAuth.forgetPendingEmailLink(context)
            throw EmailLinkFailure(
                message = raw,
                retry = false,
                askEmail = raw == EmailLinkErrors.WRONG_EMAIL,
            )
        } catch (e: FirebaseNetworkException) {
            throw EmailLinkFailure(
                message = EmailLinkErrors.NETWORK,
                retry = true,
            )
        } catch (e: IOException) {
            // Failures talking to our own server.
            throw EmailLinkFailure(
                message = "Couldn't reach the server. Check your connection and try again.",
                retry = true,
            )
        }
    }
}
