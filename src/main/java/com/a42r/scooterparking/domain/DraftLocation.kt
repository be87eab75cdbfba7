package com.a42r.scooterparking.domain

/**
 * A point a draft report knows about, with an optional accuracy
 * reading and an optional time of the fix.
 */
data class DraftLocation(
    val lat: Double,
    val lng: Double,
    val accuracyM: Float? = null,
    val atMs: Long? = null,
)
