package com.a42r.scooterparking.cloud

/**
 * Every state of one email-link attempt.
 */
sealed interface EmailLinkState {
    /** Entering the email address. */
    data class EnterEmail(
        val email: String = "",
        val error: String? = null,
        val busy: Boolean = false,
    ) : EmailLinkState

    /** The mail has been sent; [pasted] holds whatever the user pasted back in. */
    data class Sent(
        val email: String,
        val sentAtMs: Long,
        val pasted: String = "",
        val info: String? = null,
        val error: String? = null,
        val busy: Boolean = false,
    ) : EmailLinkState

    /** Finished for [email]. */
    data class Done(val email: String) : EmailLinkState
}
