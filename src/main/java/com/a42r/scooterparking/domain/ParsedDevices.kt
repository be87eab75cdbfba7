/*
 * Holds a list of detected devices plus an extra device count, which defaults to zero.
 */
package com.a42r.scooterparking.domain

data class ParsedDevices(
    val devices: List<DetectedDevice>,
    val moreDevices: Int = 0,
)
