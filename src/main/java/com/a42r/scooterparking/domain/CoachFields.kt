package com.a42r.scooterparking.domain

/**
 * Coach fields: the per-photo [photos] verdicts together with the
 * [covered]/[missing]/[operatorVisible]/[deviceIdGuess] surface and the
 * suggested [nextShot].
 */
data class CoachFields(
    val photos: List<PhotoVerdict>,                 // the per-photo verdicts
    val covered: Set<PhotoView>,                    // views already covered
    val missing: Set<PhotoView>,                    // views still needed
    val operatorVisible: Boolean,                   // the scooter's operator is visible
    val deviceIdReadable: Boolean,                  // Device ID is readable
    val deviceIdGuess: String?,                     // the app's reading of the Device ID, if any
    val nextShot: String,                           // the suggested next shot
    val ready: Boolean,                             // enough coverage to analyze
)
