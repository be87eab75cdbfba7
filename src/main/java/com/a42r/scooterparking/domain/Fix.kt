package com.a42r.scooterparking.domain

/** A lat/lng fix, tagged with optional accuracy and a timestamp. */
data class Fix(
    val lat: Double,
    val lng: Double,
    val accuracyM: Float? = null,
    val timestamp: Long = 0L,
)
