package com.a42r.scooterparking.domain

/**
 * Cited moving-scooter rules per relevant council, for prose in letter templates. Empty until
 * seeded: both lookups currently return an empty string.
 */
object Regulations {
    /**
     * Callers get an empty string for every place until rules are filled in.
     */
    fun lookup(place: Place): String = ""

    fun escalation(place: Place): String = ""
}
