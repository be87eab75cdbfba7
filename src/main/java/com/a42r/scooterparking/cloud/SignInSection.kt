/*
 * Shows the account part of the cloud sync screen, with the branch chosen by whether email is
 * null. When signed out, it raises the signingIn flag on request and lets the user toggle the
 * stored home-screen reminder. When signed in, it names the account and session kind and signs out
 * in the lifecycle scope. Both buttons are disabled while busy is true.
 */
package com.a42r.scooterparking.cloud

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleCoroutineScope
import com.a42r.scooterparking.domain.SecurePrefs
import kotlinx.coroutines.launch

class SignInSection(
    private val activity: CloudSyncActivity,
    private val email: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val signingIn: MutableState<Boolean>,
    private val declined: MutableState<Boolean>,
    private val securePrefs: SecurePrefs,
    private val scope: LifecycleCoroutineScope,
    private val profileLoaded: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        columnScope: ColumnScope
    ) {
        if (email.value == null) {
            Text(
                "Sign in with Google or with your email address to record your reports " +
                    "on the website.",
                style = MaterialTheme.typography.bodySmall
            )
            // Clears any old message before flagging the sign-in request; the sign-in itself is
            // not started here.
            Button(
                onClick = {
                    message.value = null
                    signingIn.value = true
                },
                enabled = !busy.value
            ) {
                Text("Sign in")
            }
            Text(
                if (declined.value) "The home screen won't remind you to sign in."
                else "The home screen reminds you to sign in until you do.",
                style = MaterialTheme.typography.labelSmall
            )
            // Flips the flag, then writes the new value to securePrefs.signInDeclined, so the
            // stored flag matches the labels shown.
            TextButton(onClick = {
                declined.value = !declined.value
                securePrefs.signInDeclined = declined.value
            }) {
                Text(
                    if (declined.value) "Remind me on the home screen"
                    else "Not now — don't remind me"
                )
            }
        } else {
            // The !! holds because this branch runs only when email.value is non-null; a blank
            // email for a Google session reads "Signed in as your account (Google)".
            Text(
                "Signed in as " +
                    email.value!!.ifBlank { "your account" } +
                    if (CloudAuth.isEmailSession(activity)) " (email sign-in)" else " (Google)",
                style = MaterialTheme.typography.bodyMedium
            )
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // Queued sync is cancelled before signing out, and local state is reset
                        // only after both calls return.
                        CloudSync.cancelQueued(activity)
                        CloudAuth.signOut(activity)
                        email.value = null
                        profileLoaded.value = false
                    }
                },
                enabled = !busy.value
            ) {
                Text("Sign out")
            }
        }
    }
}
