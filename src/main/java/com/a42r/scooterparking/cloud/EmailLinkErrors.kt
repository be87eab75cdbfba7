package com.a42r.scooterparking.cloud

/**
 * What the person sees for Firebase email-link failures.
 *
 * The codes we can act on are mapped to a plain sentence here; the rest fall
 * back to the exception's message.
 */
object EmailLinkErrors {

    /**
     * Lines EmailLinkCompletion uses: forComplete returns EXPIRED and WRONG_EMAIL, which the
     * completion compares its result against, and NETWORK is shown when the service is unreachable.
     */
    const val EXPIRED = "This link has expired or has already been used. Ask for a new one."
    const val NETWORK = "Couldn't reach the sign-in service. Check your connection and try again."
    const val WRONG_EMAIL = "That isn't the address this link was sent to."

    /** Send-side: the server rejected the request before any mail went out. */
    fun forSend(code: String?, message: String?): String = when (code) {
        // Misconfiguration on our side, not anything the person did. Ask them to
        // use the other button rather than implying they typed the address wrong.
        "ERROR_MISSING_CONTINUE_URI",
        "ERROR_INVALID_CONTINUE_URI",
        "ERROR_UNAUTHORIZED_CONTINUE_URI",
        "ERROR_INVALID_HOSTING_LINK_DOMAIN",
        "ERROR_UNAUTHORIZED_DOMAIN",
        "ERROR_MISSING_ANDROID_PACKAGE_NAME" ->
            "Email sign-in isn't set up for this app yet. Please continue with Google for now."
        // Email sign-in is switched off. Suggest the working path instead.
        "ERROR_OPERATION_NOT_ALLOWED",
        "ERROR_ADMIN_RESTRICTED_OPERATION" ->
            "Email sign-in isn't switched on yet. Please continue with Google for now."
        "ERROR_TOO_MANY_REQUESTS",
        "ERROR_QUOTA_EXCEEDED" ->
            "Too many sign-in emails have been sent. Please wait a while and try again."
        "ERROR_INVALID_EMAIL",
        "ERROR_MISSING_EMAIL" ->
            EmailCodeTexts.INVALID_EMAIL
        else -> "Couldn't send the email: ${message ?: code ?: "unknown error"}"
    }

    /** Complete-side: the link the person tapped did not validate. */
    fun forComplete(code: String?, message: String?): String = when (code) {
        // A lapsed, reused or malformed link.
        "ERROR_EXPIRED_ACTION_CODE",
        "ERROR_INVALID_ACTION_CODE" ->
            EXPIRED
        // Completed with an address other than the one the link was emailed to.
        "ERROR_INVALID_EMAIL" ->
            WRONG_EMAIL
        "ERROR_USER_DISABLED" ->
            "This sign-in has been disabled."
        // Email-link sign-in is switched off.
        "ERROR_OPERATION_NOT_ALLOWED" ->
            "Email sign-in isn't switched on yet. Please continue with Google for now."
        else -> "The link didn't work: ${message ?: code ?: "unknown error"}"
    }

}
