/*
 * Completes an emailed sign-in or add-email link inside a single-screen Compose activity. The
 * activity takes the link from its launch intent, then replaces that intent. It unwraps a
 * `continueUrl` parameter if one is present and hands the result to `EmailLinkScreen`. The screen
 * checks the link once per link string and decides the next step. If a pending request is
 * remembered, it runs completion straight away with that request's address; otherwise it asks for
 * one. Each outcome becomes a `LinkScreen` state (`Busy`, `AskEmail`, `Failed` or `Done`), and
 * that state alone decides which controls are drawn.
 */
package com.a42r.scooterparking.cloud

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.a42r.scooterparking.ui.theme.PgTheme
import kotlinx.coroutines.launch

/**
 * Full-screen surface that completes a sign-in or add-email link opened from an email.
 */
class EmailLinkActivity : ComponentActivity() {
    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The link is read before the intent is replaced on the next line; after that, this local
        // is the only copy of the link.
        var link = intent?.dataString
        intent = Intent(this, EmailLinkActivity::class.java) // scrub the link from our own extras
        // With no link, or with email links unavailable, the activity closes without ever showing
        // any UI.
        if (link == null || !CloudAuth.emailLinkAvailable(this)) {
            finish()
            return
        }
        // Unwrap a link whose real target is carried in its continueUrl parameter.
        val m = Regex("[?&]continueUrl=([^&]+)").find(link)
        // Only the first `continueUrl` match is used, and it ends at the next `&`. For example,
        // `...?continueUrl=a%3Db&mode=x` captures `a%3Db`, which decodes to `a=b`. The decoder
        // also turns any `+` into a space.
        if (m != null) link = java.net.URLDecoder.decode(m.groupValues[1], "UTF-8")
        setContent {
            PgTheme {
                Scaffold(
                    topBar = {
                        TopAppBar(
                            colors = TopAppBarDefaults.topAppBarColors(
                                containerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
                            ),
                            title = {
                                Text(
                                    "Scooter Parking",
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            },
                        )
                    },
                    // Always contain bottom insets (e.g. the gesture area) so the sign-in
                    // controls above can never be clipped off-screen.
                    contentWindowInsets = WindowInsets.safeDrawing,
                ) { padding ->
                    Box(Modifier.padding(padding)) {
                        // The link passed here is the unwrapped one, and closing the screen
                        // finishes the activity.
                        EmailLinkScreen(link = link, onClose = { finish() })
                    }
                }
            }
        }
    }
}

/**
 * Completes one emailed link: checks it, asks for the address when no pending request
 * is remembered, and shows progress, failure or the completion message.
 */
@Composable
private fun EmailLinkScreen(link: String, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Keyed to the link string, so a new link resets everything below.
    val pending = remember(link) { CloudAuth.pendingEmailLink(context) }
    // With no remembered request, the purpose falls back to sign-in, so the heading and the
    // progress text read as sign-in.
    val purpose = pending?.purpose ?: EmailLinkPurpose.SIGN_IN
    // State starts as `Busy`, so the first frame shows the spinner until the `LaunchedEffect`
    // below picks a real state.
    val screen = remember(link) { mutableStateOf<LinkScreen>(LinkScreen.Busy) }
    // The field is prefilled with the remembered address, or left empty when nothing is
    // remembered.
    val email = remember(link) { mutableStateOf(pending?.email ?: "") }

    // Completion and error mapping live in [EmailLinkCompletion]; this composable maps
    // the outcome onto the screen state.

    fun runEmail(addr: String) {
        // State is set to `Busy` before the coroutine starts, so the form and retry buttons
        // disappear at once and cannot start a second run while one is in flight.
        screen.value = LinkScreen.Busy
        // The scope belongs to this composition, so leaving the screen cancels a completion that
        // has not yet finished.
        scope.launch {
            // The whole try expression yields the next screen state, so each path below must
            // produce a `LinkScreen`.
            screen.value = try {
                // The address is trimmed here, so stray spaces typed in the field never reach
                // completion. Invite and contact come from the remembered request, and contact
                // defaults to false when there is none.
                val message = EmailLinkCompletion.complete(
                    context, link, addr.trim(), purpose,
                    invite = pending?.invite,
                    contact = pending?.contact ?: false,
                )
                LinkScreen.Done(message)
            } catch (e: EmailLinkFailure) {
                // A failure that asks for the email goes back to the form with its message shown
                // as the field error. Any other `EmailLinkFailure` keeps its own retry flag.
                if (e.askEmail) LinkScreen.AskEmail(e.message)
                else LinkScreen.Failed(e.message ?: "Something went wrong.", e.retry)
            } catch (e: Exception) {
                // Errors that are not `EmailLinkFailure` are shown with their message, or with the
                // class name when there is no message, and always offer a retry.
                LinkScreen.Failed("Something went wrong: ${e.message ?: e.javaClass.simpleName}", retry = true)
            }
        }
    }

    // Runs once for each distinct link string, not on every recomposition.
    LaunchedEffect(link) {
        // The checks run in order: feature availability first, then link validity, and only then
        // the choice between asking for an address and completing directly.
        screen.value = when {
            !CloudAuth.emailLinkAvailable(context) ->
                LinkScreen.Failed("Email sign-in isn't available in this build of the app.", retry = false)
            !CloudAuth.isEmailLink(context, link) ->
                LinkScreen.Failed(
                    "This isn't a complete sign-in link — it may have been cut short. Ask for a new one in the app.",
                    retry = false,
                )
            // No remembered request means no known address, so the form opens with no error shown.
            pending == null -> LinkScreen.AskEmail()
            else -> { runEmail(pending.email); LinkScreen.Busy }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            // Scrollable so large font or a short/landscape screen never clips the controls below.
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The heading depends only on the purpose, so it stays the same across every state.
        Text(
            text = if (purpose == EmailLinkPurpose.ADD_EMAIL) "Add an email" else "Sign in",
            style = MaterialTheme.typography.headlineSmall,
        )
        when (val s = screen.value) {
            LinkScreen.Busy -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                CircularProgressIndicator()
                Text(if (purpose == EmailLinkPurpose.ADD_EMAIL) "Adding your email…" else "Signing you in…")
            }

            is LinkScreen.AskEmail -> {
                Text(
                    "This link was sent from another device, or this app no longer remembers the " +
                        "address. Enter the email address the link was sent to.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Pressing the keyboard's Done key runs completion only for a valid address and
                // otherwise does nothing. The Continue button below, by contrast, reports an
                // invalid address.
                OutlinedTextField(
                    value = email.value,
                    // Cap the address length so a huge paste stays bounded.
                    onValueChange = { email.value = it.take(320) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    isError = s.error != null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        if (EmailAddress.isValid(email.value)) runEmail(email.value)
                    }),
                    label = { Text("Email address") },
                )
                // The error from the current `AskEmail` state is shown under the field; the same
                // value also turns the field red.
                s.error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    TextButton(onClick = onClose) { Text("Cancel") }
                    Spacer(Modifier.weight(1f))
                    // An invalid address re-enters `AskEmail` with the invalid-email message
                    // rather than starting completion.
                    Button(onClick = {
                        if (EmailAddress.isValid(email.value)) runEmail(email.value)
                        else screen.value = LinkScreen.AskEmail(EmailCodeTexts.INVALID_EMAIL)
                    }) { Text("Continue") }
                }
            }

            is LinkScreen.Failed -> {
                Text(s.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    TextButton(onClick = onClose) { Text("Cancel") }
                    Spacer(Modifier.weight(1f))
                    // Retry reuses the address held in the field, which for a remembered request
                    // is that request's email. If the address is not valid, the screen falls back
                    // to the form with no error shown.
                    if (s.retry) Button(onClick = {
                        if (EmailAddress.isValid(email.value)) runEmail(email.value) else screen.value = LinkScreen.AskEmail()
                    }) { Text("Try again") }
                }
            }

            is LinkScreen.Done -> {
                Text(s.message, style = MaterialTheme.typography.bodyLarge)
                // Done only closes the screen.
                Button(onClick = onClose, modifier = Modifier.fillMaxWidth()) {
                    Text("Done")
                }
            }
        }
    }
}
