package com.a42r.scooterparking.cloud

import android.app.Activity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.google.firebase.auth.FirebaseAuthException
import kotlinx.coroutines.launch

/**
 * The account's sign-in methods (its verified emails and Google), with remove, add-an-email (by an
 * emailed link that completes in [EmailLinkActivity]) and add-Google. [notify] gets the line to
 * show after each action; [onChanged] gets the account's addresses after each change.
 */
@Composable
fun SignInMethodsCard(
    activity: Activity,
    api: CloudApi,
    notify: (String) -> Unit,
    title: String,
    onChanged: (List<String>) -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    var methods by remember { mutableStateOf<List<SignInMethod>?>(null) }
    var newEmail by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    suspend fun reload(changed: Boolean) {
        runCatching { SignInMethod.parseAll(api.identities()) }
            .onSuccess { methods = it; if (changed) onChanged(it.mapNotNull(SignInMethod::email)) }
            .onFailure { notify("Couldn't load your sign-in methods: ${it.message}") }
    }

    fun run(action: suspend () -> String) {
        busy = true
        scope.launch {
            runCatching { action() }
                .onSuccess(notify)
                .onFailure {
                    notify((it as? FirebaseAuthException)?.let { e -> EmailLinkErrors.forSend(e.errorCode, e.message) }
                        ?: it.message ?: it.javaClass.simpleName)
                }
            busy = false
        }
    }

    // Loads on entry, and again whenever an add-email link completes.
    LaunchedEffect(Unit) {
        val since = System.currentTimeMillis()
        reload(false)
        EmailLinkEvents.done.collect { o ->
            if (o != null && o.purpose == EmailLinkPurpose.ADD_EMAIL && o.atMs >= since) reload(true)
        }
    }

    SectionCard(title) {
        val list = methods
        if (list == null) Text("Loading…", style = MaterialTheme.typography.bodySmall)
        list?.forEach { m ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(m.title, style = MaterialTheme.typography.bodyLarge)
                    (if (m.current) "This sign-in" else m.subtitle)?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
                }
                if (!m.current) TextButton(
                    onClick = { run { api.removeIdentity(m.id); reload(true); "Removed ${m.title}." } },
                    enabled = !busy,
                ) { Text("Remove") }
            }
        }
        OutlinedTextField(
            value = newEmail,
            onValueChange = { newEmail = it.take(320) },
            label = { Text("Add an email address") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Button(
            onClick = {
                val address = newEmail.trim()
                run {
                    CloudAuth.sendEmailLink(activity, address, EmailLinkPurpose.ADD_EMAIL)
                    newEmail = ""
                    "Sent a link to $address. Open it on this phone to add the address."
                }
            },
            enabled = !busy && EmailAddress.isValid(newEmail),
        ) { Text("Send link") }
        if (CloudAuth.googleAvailable(activity) && list?.none { it.kind == "google" } == true) OutlinedButton(
            onClick = { run { api.linkGoogle(CloudAuth.googleTokenForLinking(activity)); reload(true); "Google added." } },
            enabled = !busy,
        ) { Text("Add Google") }
    }
}
