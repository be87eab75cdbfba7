package com.a42r.scooterparking.cloud

/**
 * Client-side email-address check.
 *
 * Permissive — a local part, one `@`, a domain ending in a dot-label of at
 * least two letters. It rejects the obvious mistakes (missing `@`, missing
 * domain, `user@.com`).
 */
object EmailAddress {
    // No "@" in the local part, no whitespace anywhere, domain <label>.<TLD>.
    private val RE = Regex("^[^@\\s]{1,64}@[^@\\s]{1,255}\\.[A-Za-z]{2,}$")

    fun isValid(raw: String): Boolean = RE.matches(raw.trim())
}
