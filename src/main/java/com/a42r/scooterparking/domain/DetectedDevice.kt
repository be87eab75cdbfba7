package com.a42r.scooterparking.domain

import com.a42r.scooterparking.data.ViolationType

/**
 * One device recognized in the evidence photos. Each carries its own identity AND its own
 * violations, they are NOT shared across the place.
 */
data class DetectedDevice(
    val brand: String? = null,
    val brandConfidence: Float = 0f,
    val kind: DeviceKind? = null,
    val deviceId: String? = null,
    val deviceIdConfidence: Float = 0f,
    /** Index of the analyzed photo this device is shown on. */
    val photo: Int? = null,
    /** Box (x, y, w, h) of this device in [photo]. */
    val box: List<Float>? = null,
    /**
     * Every photo this device was seen in. [photo] is the primary one. Kept as a set so
     * merges can grow the association.
     */
    val photos: Set<Int> = setOfNotNull(photo),
    /** Violations found for this device. */
    val violations: Set<ViolationType> = emptySet(),
    val description: String = ""
)
