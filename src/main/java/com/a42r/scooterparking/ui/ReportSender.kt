package com.a42r.scooterparking.ui

import android.app.Activity
import android.app.PendingIntent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.a42r.scooterparking.domain.GmailSender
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
}
