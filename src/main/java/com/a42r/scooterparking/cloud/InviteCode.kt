package com.a42r.scooterparking.cloud

/**
 * Normalises a user-typed pairing code — `a7k2-mx9p` must resolve to the same token as the issued
 * `A7K2-MX9P`.
 */
object InviteCode {
    /**
     * Uppercases, keeps only A-Z, 0-9 and dashes, and caps the result at 40 characters.
     */
    fun normalize(raw: String): String = raw
        .uppercase()
        .filter { it in 'A'..'Z' || it in '0'..'9' || it == '-' }
        .take(40)
}
