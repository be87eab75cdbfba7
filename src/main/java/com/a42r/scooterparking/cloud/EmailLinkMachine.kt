/*
 * Turns the email-link sign-in screen's current state plus one event into the next state, and
 * works out how long until a resend is allowed. reduce only marks work as busy; the send or link
 * check runs elsewhere and reports back through Sent, SendFailed, Failed or Completed events.
 * Events that don't fit the current state return it unchanged.
 */
package com.a42r.scooterparking.cloud

/**
 * resendSecondsLeft rounds up to whole seconds: with a send at 0 ms, at 59001 ms it gives (60000 -
 * 59001 + 999) / 1000 = 1, and at 60000 ms it gives 0.
 */
object EmailLinkMachine {
    /** Seconds to wait after a send before Resend is allowed. */
    const val RESEND_SECONDS = 60

    /** Shown when the pasted text holds no sign-in link. */
    const val NOT_A_LINK = "That doesn't look like the sign-in link from the email. " +
        "Copy the whole link and paste it here."

    /**
     * Done absorbs every event.
     */
    fun reduce(s: EmailLinkState, e: EmailLinkEvent): EmailLinkState = when (s) {
        // A finished sign-in has nothing to turn into.
        is EmailLinkState.Done -> s
        is EmailLinkState.EnterEmail -> when (e) {
            is EmailLinkEvent.EmailChanged -> s.copy(email = e.text, error = null)
            EmailLinkEvent.Send -> when {
                // A repeated Send while one is in flight is ignored, so a double tap starts only
                // one send.
                s.busy -> s
                // A rejected address is kept untrimmed for editing; it is trimmed only when
                // accepted.
                !EmailAddress.isValid(s.email) -> s.copy(error = EmailCodeTexts.INVALID_EMAIL)
                else -> s.copy(email = s.email.trim(), error = null, busy = true)
            }
            is EmailLinkEvent.Sent -> EmailLinkState.Sent(e.email, e.nowMs, info = "Sent. Check your email (and the spam folder).")
            is EmailLinkEvent.SendFailed -> s.copy(error = e.message, busy = false)
            is EmailLinkEvent.Completed -> EmailLinkState.Done(e.email)
            else -> s
        }
        is EmailLinkState.Sent -> when (e) {
            // Resend only sets busy; sentAtMs, and so the countdown, is replaced when the
            // following Sent event arrives.
            EmailLinkEvent.Resend -> if (s.busy) s else s.copy(busy = true, info = null, error = null)
            is EmailLinkEvent.Sent -> s.copy(
                email = e.email, sentAtMs = e.nowMs, busy = false,
                info = "Sent again. Use the newest email: earlier links stop working.", error = null,
            )
            is EmailLinkEvent.SendFailed -> s.copy(busy = false, error = e.message)
            is EmailLinkEvent.PasteChanged -> s.copy(pasted = e.text, error = null)
            EmailLinkEvent.UsePasted -> when {
                s.busy -> s
                // A null result means no link was found; the pasted text stays so it can be
                // corrected.
                EmailLinkText.extract(s.pasted) == null -> s.copy(error = NOT_A_LINK)
                else -> s.copy(busy = true, info = null, error = null)
            }
            is EmailLinkEvent.Failed -> s.copy(busy = false, error = e.message)
            is EmailLinkEvent.Completed -> EmailLinkState.Done(e.email)
            // Going back keeps the address filled in, but not while a resend or link check is
            // busy.
            EmailLinkEvent.ChangeEmail -> when {
                s.busy -> s
                else -> EmailLinkState.EnterEmail(s.email)
            }
            else -> s
        }
    }

    /** Seconds left before Resend is allowed, given a clock. Pure, and
     *  floored at 0, so the label can never count past zero. */
    fun resendSecondsLeft(s: EmailLinkState, nowMs: Long): Int = when (s) {
        is EmailLinkState.Sent ->
            ((s.sentAtMs + RESEND_SECONDS * 1000L - nowMs + 999) / 1000).coerceAtLeast(0).toInt()
        else -> 0
    }

}
