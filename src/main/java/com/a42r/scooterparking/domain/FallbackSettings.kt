package com.a42r.scooterparking.domain

/**
 * Fallback configuration. If the primary model is unavailable, the request may be
 * retried on [model].
 */
data class FallbackSettings(
    val enabled: Boolean,      // master switch
    val auto: Boolean,         // true = retry silently; false = offer to the user
    val model: String,         // blank = unset
)
