package com.a42r.scooterparking.cloud

/** Texts shown by the email sign-in flow. */
object EmailCodeTexts {

    /** Shown for an empty or malformed address. */
    const val INVALID_EMAIL = "Enter a valid email address."
}
