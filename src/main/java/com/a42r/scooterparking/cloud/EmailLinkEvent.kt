package com.a42r.scooterparking.cloud

// An input to EmailLinkMachine.reduce().
sealed interface EmailLinkEvent {
    /**
     * Edits the pasted text. Only the Sent state reacts to this; it also clears any error shown.
     */
    data class PasteChanged(val text: String) : EmailLinkEvent
    /**
     * Tries the pasted text as a link; reduce() refuses it when busy or when no link can be
     * extracted.
     */
    data object UsePasted : EmailLinkEvent

    data class EmailChanged(val text: String) : EmailLinkEvent
    /** Send the link. reduce() validates the address and sets busy. */
    data object Send : EmailLinkEvent
    /** The send succeeded. [nowMs] is passed in explicitly, so resendSecondsLeft is
     *  pure and the 60-second resend cooldown is testable without mocking a clock. */
    data class Sent(val email: String, val nowMs: Long) : EmailLinkEvent
    data class SendFailed(val message: String) : EmailLinkEvent

    /** Resend the link to the same address. */
    data object Resend : EmailLinkEvent
    /**
     * Returns to address entry with the same address, unless a request is in flight.
     */
    data object ChangeEmail : EmailLinkEvent

    /**
     * A failed attempt to use a link; sets the Sent state's error and clears busy.
     */
    data class Failed(val message: String) : EmailLinkEvent
    data class Completed(val email: String) : EmailLinkEvent
}
