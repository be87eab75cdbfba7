package com.a42r.scooterparking.cloud

/** What completed an email link: its [purpose], the [email] address, and the
 *  local-clock time [atMs] of the outcome. */
data class EmailLinkOutcome(val purpose: EmailLinkPurpose, val email: String, val atMs: Long)
