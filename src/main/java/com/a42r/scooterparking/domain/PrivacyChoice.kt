package com.a42r.scooterparking.domain

/** The user's per-photo blur choice. */
enum class PrivacyChoice { BLUR, KEEP, REDACTED }
