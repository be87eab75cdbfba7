package com.a42r.scooterparking.cloud

/**
 * What the linking screen is showing.
 */
sealed interface LinkScreen {
    /** Asking for the email address, with an optional [error] from the last attempt. */
    data class AskEmail(val error: String? = null) : LinkScreen

    /** Working. */
    data object Busy : LinkScreen

    /** Linked. */
    data class Done(val message: String) : LinkScreen

    /** Linking failed; [retry] tells whether another attempt is offered. */
    data class Failed(val message: String, val retry: Boolean) : LinkScreen
}
