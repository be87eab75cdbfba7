package com.a42r.scooterparking.cloud

/** A sign-in-link failure: [retry] = the same link may be tried again,
 *  [askEmail] = the email address should be asked for. */
class EmailLinkFailure(message: String, val retry: Boolean, val askEmail: Boolean = false) : Exception(message)
