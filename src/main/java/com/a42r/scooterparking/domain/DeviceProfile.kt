package com.a42r.scooterparking.domain

import android.accounts.AccountManager
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest
import com.google.android.gms.auth.api.identity.Identity
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Helpers for the system pickers that supply the reporter's e-mail and
 * phone number. Both return null when the user cancels or the result
 * is unusable.
 */
object DeviceProfile {

    /** Intent that opens the system account chooser filtered to Google accounts. */
    fun chooseEmailIntent(): Intent =
        AccountManager.newChooseAccountIntent(
            /* selectedAccount = */ null,
            /* allowableAccounts = */ null,
            /* allowableAccountTypes = */ arrayOf("com.google"),
            /* addAccountOptions = */ null,
            /* descriptionOverrideText = */ null,
            /* addAccountAuthTokenType = */ null,
            /* optionsBundle = */ null,
        )

    /** Extracts the chosen account's e-mail. Returns null on cancel / invalid. */
    fun emailFromResult(data: Intent?): String? {
        // A missing extra or a null intent (cancelled chooser) ends here with null.
        val name = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) ?: return null
        // Names without an '@' are not usable as an e-mail address, so they also read as null.
        return name.takeIf { it.contains('@') }
    }

    /**
     * Fetches the `PendingIntent` that hosts the system phone-number picker.
     * Launch it via an `IntentSenderRequest` and feed the `ActivityResult`
     * into [phoneFromResult].
     */
    suspend fun phoneHintIntent(activity: Activity): PendingIntent =
        suspendCancellableCoroutine { cont ->
            val request = GetPhoneNumberHintIntentRequest.builder().build()
            // Exactly one listener fires, resuming the coroutine once; failures surface as the
            // caller's exception rather than null.
            Identity.getSignInClient(activity)
                .getPhoneNumberHintIntent(request)
                .addOnSuccessListener { cont.resume(it) }
                .addOnFailureListener { cont.resumeWithException(it) }
        }

    /** Extracts the chosen phone number. Returns null on cancel / unparseable. */
    fun phoneFromResult(activity: Activity, data: Intent?): String? =
        runCatching {
            // A cancelled or malformed result throws here; runCatching turns that into null, and
            // blank numbers are dropped too.
            Identity.getSignInClient(activity).getPhoneNumberFromIntent(data)
        }.getOrNull()?.takeIf { it.isNotBlank() }
}
