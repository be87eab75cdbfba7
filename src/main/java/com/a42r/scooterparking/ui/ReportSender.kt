package com.a42r.scooterparking.ui

import android.app.Activity
import android.app.PendingIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.a42r.scooterparking.domain.DraftKind
import com.a42r.scooterparking.domain.GmailSender
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Send-flow state for the report screen: validation, the report-send (Gmail-OAuth with
 * a mail-app fallback), and the Gmail-consent dialog wiring. [activity] provides the
 * Activity for the Gmail authorization (null → fall back to the mail app).
 */
class ReportSender(
    private val vm: ReportViewModel,
    private val scope: CoroutineScope,
    private val activity: Activity?,
) {
    var gmailError by mutableStateOf<String?>(null)
    var missing by mutableStateOf(emptyList<String>())
    var staleSend by mutableStateOf(false)
    var gmailConsentAsk by mutableStateOf(false)
    internal var gmailConsentIntent: PendingIntent? = null

    internal lateinit var gmailConsent: ActivityResultLauncher<IntentSenderRequest>

    internal fun onGmailResult(ok: Boolean, msg: String) {
        if (ok) {
            vm.goDone(msg)
        } else {
            // A failed Gmail send records the message here for display and does not navigate to
            // the done screen.
            gmailError = msg
        }
    }

    fun send() {
        // Refresh the missing-field list on each attempt; a non-empty list blocks sending.
        missing = vm.missingRequired()
        if (missing.isNotEmpty()) return
        // Validation comes first, so the stale prompt is only shown for a report that could
        // actually be sent.
        if (vm.needsStaleConfirmation()) {
            staleSend = true
            return
        }
        if (vm.state.value.emailMethod == "gmail" && activity != null) {
            vm.sending = true
            scope.launch {
                try {
                    // Only the Gmail path reaches here; without an Activity the authorization
                    // cannot run, so the else branch goes straight to the mail app.
                    when (val auth = GmailSender.authorize(activity)) {
                        is GmailSender.Auth.Token -> vm.sendViaGmail(auth.accessToken) { ok, msg ->
                            onGmailResult(ok, msg)
                        }
                        is GmailSender.Auth.NeedsConsent -> {
                            // The pending intent is kept until the user picks a path in the
                            // consent dialog; continueGmailConsent and useMailAppInstead each
                            // clear it.
                            gmailConsentIntent = auth.pendingIntent
                            gmailConsentAsk = true
                        }
                    }
                } catch (e: Exception) {
                    // A failed authorization must reset the sending flag here, since no send
                    // callback will run to end it.
                    vm.sending = false
                    gmailError = describeGmailError(e)
                }
            }
        } else {
            vm.sending = true
            vm.sendReport { _, msg -> vm.goDone(msg) } // mail app
        }
    }

    // Continue the Gmail consent grant via the registered consent launcher.
    fun continueGmailConsent() {
        // Clearing the intent before launching means a second tap finds null and returns, so
        // consent is launched at most once per request.
        val intent = gmailConsentIntent ?: return
        gmailConsentIntent = null
        gmailConsentAsk = false
        gmailConsent.launch(IntentSenderRequest.Builder(intent.intentSender).build())
    }

    // Send via the phone's mail app instead.
    fun useMailAppInstead() {
        gmailConsentAsk = false
        gmailConsentIntent = null
        vm.sending = true
        vm.sendReport { _, msg -> vm.goDone(msg) }
    }

    /**
     * Remembers the wizard's choices, then asks the server whether the device of [st] was already
     * reported at this place. With no match the report goes out through [send] (a multi-report
     * hand-off queues the rest); otherwise nothing is sent and the matches come back for the user
     * to decide.
     */
    suspend fun buildAndQueue(st: ReportViewModel.UiState): List<DuplicateMatch> {
        vm.rememberWizardChoices()
        val matches = vm.duplicateMatches(st)
        if (matches.isEmpty()) send()
        return matches
    }

    // A send held back for the report in [dirId] leaves it editable: no send or consent pending.
    fun recover(dirId: String) {
        if (vm.state.value.reportDirId != dirId) return
        gmailConsentAsk = false
        gmailConsentIntent = null
        vm.sending = false
    }
}

/** Hint line under the send button for the chosen method, phrased the same everywhere. */
fun sendHint(emailMethod: String, recording: Boolean): String {
    val how = if (emailMethod == "gmail") "Sends straight from your Google account to the operator."
    else "Your email app opens with everything filled in — check it and hit send."
    return if (recording) "$how A record is then added to your reports on reports.example." else how
}

/** Button label for the send action — see [sendHint]. */
fun sendLabel(emailMethod: String): String =
    if (emailMethod == "gmail") "Send with Gmail" else "Open in email app"

fun describeGmailError(e: Throwable): String {
    val code = (e as? ApiException)?.statusCode
    return when (code) {
        CommonStatusCodes.SIGN_IN_REQUIRED -> "Sign in to a Google account on this phone first (code $code)."
        CommonStatusCodes.NETWORK_ERROR -> "No connection to Google."
        CommonStatusCodes.DEVELOPER_ERROR ->
            "Gmail sending isn't set up for this app build yet (Google Cloud OAuth client / signing SHA-1)."
        // CANCELED (16) is also what a consent screen refused by the Google Cloud project looks like,
        // so the message covers both causes.
        CommonStatusCodes.CANCELED ->
            "The Google permission screen was cancelled. If you didn't cancel it, the Google " +
                "Cloud project may not list your account as a test user or the Gmail API may " +
                "be disabled (code $code)."
        // A null code means the throwable is not an ApiException, so its own message or class name
        // is all there is to show.
        null -> e.message ?: e.javaClass.simpleName
        else -> "Google sign-in error $code: ${e.message}"
    }
}

@Composable
fun rememberReportSender(vm: ReportViewModel): ReportSender {
    val act = LocalContext.current as? Activity
    val scope = rememberCoroutineScope()
    // Keyed on the view model and the Activity, so a new Activity after a configuration change
    // gets a fresh sender bound to it.
    val sender = remember(vm, act) { ReportSender(vm, scope, act) }
    // Result of Google's Gmail consent sheet: fetch the token and send, or explain the failure.
    sender.gmailConsent = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { res ->
        runCatching { GmailSender.tokenFromResult(act ?: return@rememberLauncherForActivityResult, res.data) }
            .onSuccess { token ->
                vm.sendViaGmail(token, sender::onGmailResult)
            }
            .onFailure { e ->
                vm.sending = false
                // An ApiException or an OK result means Google answered and the code says why; any
                // other failure with a non-OK result means the consent screen was closed, so the
                // result code is shown instead.
                sender.gmailError = if (e is ApiException || res.resultCode == Activity.RESULT_OK) describeGmailError(e)
                else "Gmail permission wasn't granted (the Google screen was closed — result ${res.resultCode})."
            }
    }
    return sender
}

/**
 * The four prompts a report send can raise — confirm Gmail consent, the Gmail error,
 * the missing-details list, and the staleness guard. Each is shown from the flags on [sender].
 */
@Composable
fun ReportSendDialogs(vm: ReportViewModel, sender: ReportSender) {
    val state by vm.state.collectAsState()
    if (sender.gmailConsentAsk) {
        // Dismissing drops the pending consent intent and clears the sending flag, so a later send
        // starts over and the button is usable again.
        AlertDialog(
            onDismissRequest = {
                sender.gmailConsentAsk = false
                sender.gmailConsentIntent = null
                vm.sending = false
            },
            title = { Text("Let Gmail send the report") },
            text = {
                Text("Google will ask once whether this app may send email from your Gmail account. Your details never leave the app except in that report, and only you sign in.")
            },
            confirmButton = { Button({ sender.continueGmailConsent() }) { Text("Continue") } },
            dismissButton = { TextButton({ sender.useMailAppInstead() }) { Text("Use email app instead") } },
        )
    }
    sender.gmailError?.let { err ->
        AlertDialog(
            onDismissRequest = { sender.gmailError = null },
            title = { Text("Couldn't send via Gmail") },
            text = { Text("$err\n\nYou can open the report in your mail app instead.") },
            confirmButton = {
                Button({ sender.gmailError = null; vm.sending = true
                    // Retry goes back through sendReport rather than straight to Gmail, so the
                    // whole send path runs again, including consent and validation.
                    vm.sendReport { _, mode -> vm.goDone(mode) } }) { Text("Retry") }
            },
            dismissButton = { TextButton({ sender.gmailError = null }) { Text("Cancel") } },
        )
    }
    // An empty list hides the dialog, so clearing it to emptyList() is what closes it.
    if (sender.missing.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { sender.missing = emptyList() },
            icon = { Icon(Icons.Filled.ErrorOutline, null) },
            title = { Text("A few more details needed") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Before sending, please add:")
                    sender.missing.forEach { f ->
                        Text("• " + f.replaceFirstChar { it.uppercase() })
                    }
                }
            },
            confirmButton = { TextButton({ sender.missing = emptyList() }) { Text("OK") } },
        )
    }
    if (sender.staleSend) {
        // Warn that the draft is old before sending it anyway.
        val seen = state.draftTime?.let {
            // Formatted in the device locale, for example "Tue 4 Mar, 3:07 PM"; with no draft time
            // the sentence just ends after "seen".
            SimpleDateFormat("EEE d MMM, h:mm a", Locale.getDefault()).format(Date(it))
        } ?: ""
        // Drafts saved for later get a 6-hour limit in the title; every other draft kind gets the
        // one-day wording.
        val parkedInTray = state.draftKind == DraftKind.SAVED_LATER
        AlertDialog(
            onDismissRequest = { sender.staleSend = false },
            icon = { Icon(Icons.Filled.ErrorOutline, null) },
            title = {
                Text(
                    if (parkedInTray) "Saved more than 6 hours ago"
                    else "This draft is more than a day old"
                )
            },
            text = {
                Text("The scooter was seen $seen. It may have been moved or already " +
                    "reported since then. Only send it if you know it's still there, or " +
                    "the report is still useful.")
            },
            confirmButton = {
                Button({
                    sender.staleSend = false
                    vm.acknowledgeStale()
                    // The stale flag is acknowledged before sending again, so the staleness guard
                    // does not raise this same dialog a second time.
                    sender.send()
                }) { Text("Send anyway") }
            },
            dismissButton = { TextButton({ sender.staleSend = false }) { Text("Cancel") } },
        )
    }
}
