/*
 * Turns the location step's status plus whether a fix and an address are already held into a
 * spinner flag and optional message, with no state kept.
 */
package com.a42r.scooterparking.domain

/**
 * Pure derivation of the location-step progress line from (status, hasFix, hasAddress).
 */
object LocationProgress {

    data class View(val spinner: Boolean, val message: String?)

    const val FINDING = "Finding your location…"
    const val ADDRESS = "Looking up the address…"
    const val NO_FIX = "Couldn't find your location — search the address or pick it on the map."
    const val NO_ADDRESS =
        "Couldn't look up the address — you can search it instead."

    fun of(status: LocationStatus, hasFix: Boolean, hasAddress: Boolean): View {
        // Held data wins over status. FINDING with a fix, ADDRESS with an address, and IDLE all
        // fall through to View(false, null).
        return when {
            !hasFix && status == LocationStatus.FINDING -> View(true, FINDING)
            !hasFix && status == LocationStatus.NO_FIX -> View(false, NO_FIX)
            hasFix && !hasAddress && status == LocationStatus.ADDRESS -> View(true, ADDRESS)
            hasFix && !hasAddress && status == LocationStatus.NO_ADDRESS -> View(false, NO_ADDRESS)
            else -> View(false, null)
        }
    }
}
