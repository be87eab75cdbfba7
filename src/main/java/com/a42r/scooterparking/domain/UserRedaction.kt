package com.a42r.scooterparking.domain

/**
 * Redaction boxes drawn over one photo, and how they are applied.
 */
data class UserRedaction(
    val boxes: List<RedactBox>,
    val mode: RedactMode = RedactMode.BLUR,
)
