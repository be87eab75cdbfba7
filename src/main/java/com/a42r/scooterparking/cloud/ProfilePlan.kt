package com.a42r.scooterparking.cloud

/**
 * The reconciled pairing. [local] = what the app should show;
 * [push] = what to send to the account (null = leave as is); [ask]
 * = genuine conflict, the user should choose the source; non-null
 * [unverifiedEmail] = the wanted email isn't confirmed on the account
 * yet, so a verify step is needed before contact uses it.
 */
data class ProfilePlan(
    val local: ProfileFields,
    val push: ProfileFields? = null,
    val ask: Boolean = false,
    val unverifiedEmail: String? = null,
)
