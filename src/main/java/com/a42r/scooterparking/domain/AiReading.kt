package com.a42r.scooterparking.domain

import com.a42r.scooterparking.data.ViolationType

/**
 * Best-effort reading of the photos: most-likely operator, device id with
 * confidences, and infraction context (violation reasons, notes, urgency).
 */
data class AiReading(
    val operator: String? = null,
    val operatorConfidence: Float = 0f,
    val deviceId: String? = null,
    val deviceIdConfidence: Float = 0f,
    /** Parking-infraction signals observed in the photos. */
    val reasons: Set<ViolationType> = emptySet(),
    /** Free-text observation from the photos. */
    val notes: String = "",
    /** Whether the scooter appears to be an urgent hazard. */
    val urgent: Boolean = false
)
