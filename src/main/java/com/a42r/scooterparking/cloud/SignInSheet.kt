package com.a42r.scooterparking.cloud

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.FirebaseAuthException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The sign-in sheet: Google where this build offers it, and an emailed sign-in link driven by
 * [EmailLinkMachine]. The link completes here when pasted, or in [EmailLinkActivity] when opened
 * from the email; either way [onSignedIn] follows.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SignInSheet(activity: Activity, api: CloudApi, onDismiss: () -> Unit, onSignedIn: () -> Unit) {
    val scope = rememberCoroutineScope()
    var state by remember {
        mutableStateOf<EmailLinkState>(EmailLinkState.EnterEmail(CloudAuth.pendingEmailLink(activity)?.email ?: ""))
    }
    var googleError by remember { mutableStateOf<String?>(null) }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }

    fun on(e: EmailLinkEvent) { state = EmailLinkMachine.reduce(state, e) }

    fun send(email: String) = scope.launch {
        on(
            try {
                CloudAuth.sendEmailLink(activity, email, EmailLinkPurpose.SIGN_IN)
                EmailLinkEvent.Sent(email, System.currentTimeMillis())
            } catch (e: FirebaseAuthException) {
                EmailLinkEvent.SendFailed(EmailLinkErrors.forSend(e.errorCode, e.message))
            } catch (e: Exception) {
                EmailLinkEvent.SendFailed(EmailLinkErrors.forSend(null, e.message))
            }
        )
    }

    fun usePasted(s: EmailLinkState.Sent) = scope.launch {
        val link = EmailLinkText.extract(s.pasted) ?: return@launch
        on(
            try {
                EmailLinkCompletion.complete(activity, link, s.email, EmailLinkPurpose.SIGN_IN, invite = null, contact = false)
                EmailLinkEvent.Completed(s.email)
            } catch (e: EmailLinkFailure) {
                EmailLinkEvent.Failed(e.message ?: "Something went wrong.")
            } catch (e: Exception) {
                EmailLinkEvent.Failed("Something went wrong: ${e.message ?: e.javaClass.simpleName}")
            }
        )
    }

    fun google() = scope.launch {
        googleError = try {
            CloudAuth.signIn(activity)
            try {
                api.register(null)
            } catch (he: CloudApi.HttpError) {
                // As for an email link: a refused registration keeps no session, while a server
                // without this function leaves the sign-in standing.
                if (!he.isUnsupported) {
                    CloudAuth.signOut(activity)
                    throw he
                }
            }
            onSignedIn()
            null
        } catch (e: Exception) {
            "Google sign-in didn't work: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    // A link opened from the email while the sheet is up completes in EmailLinkActivity.
    LaunchedEffect(Unit) {
        val since = System.currentTimeMillis()
        EmailLinkEvents.done.collect { o ->
            if (o != null && o.purpose == EmailLinkPurpose.SIGN_IN && o.atMs >= since) on(EmailLinkEvent.Completed(o.email))
        }
    }
    LaunchedEffect(state is EmailLinkState.Done) { if (state is EmailLinkState.Done) onSignedIn() }
    // Ticks the resend countdown while a link is out.
    LaunchedEffect(state is EmailLinkState.Sent) {
        while (state is EmailLinkState.Sent) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Sign in", style = MaterialTheme.typography.titleLarge)
            if (CloudAuth.googleAvailable(activity)) {
                Button(onClick = { google() }, modifier = Modifier.fillMaxWidth()) { Text("Continue with Google") }
                googleError?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
            }
            if (CloudAuth.emailLinkAvailable(activity)) when (val s = state) {
                is EmailLinkState.EnterEmail -> {
                    OutlinedTextField(
                        value = s.email,
                        onValueChange = { on(EmailLinkEvent.EmailChanged(it.take(320))) },
                        label = { Text("Email address") },
                        singleLine = true,
                        isError = s.error != null,
                        enabled = !s.busy,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    s.error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
                    Button(onClick = {
                        on(EmailLinkEvent.Send)
                        (state as? EmailLinkState.EnterEmail)?.takeIf { it.busy }?.let { send(it.email) }
                    }, enabled = !s.busy) { Text("Email me a sign-in link") }
                }

                is EmailLinkState.Sent -> {
                    s.info?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                    Text(
                        "Open the link in the email to ${s.email} on this phone, or paste it here.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    OutlinedTextField(
                        value = s.pasted,
                        onValueChange = { on(EmailLinkEvent.PasteChanged(it)) },
                        label = { Text("Sign-in link") },
                        isError = s.error != null,
                        enabled = !s.busy,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    s.error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = { on(EmailLinkEvent.ChangeEmail) }, enabled = !s.busy) { Text("Change address") }
                        Spacer(Modifier.weight(1f))
                        val wait = EmailLinkMachine.resendSecondsLeft(s, now)
                        TextButton(onClick = {
                            on(EmailLinkEvent.Resend)
                            (state as? EmailLinkState.Sent)?.takeIf { it.busy }?.let { send(it.email) }
                        }, enabled = !s.busy && wait == 0) { Text(if (wait > 0) "Resend (${wait}s)" else "Resend") }
                        Button(onClick = {
                            on(EmailLinkEvent.UsePasted)
                            (state as? EmailLinkState.Sent)?.takeIf { it.busy }?.let { usePasted(it) }
                        }, enabled = !s.busy) { Text("Use link") }
                    }
                }

                is EmailLinkState.Done -> Text("Signed in as ${s.email}.", style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}
