package com.a42r.scooterparking.ui

/** Recenters the point map on the point at zoom level 17. */
internal class MoveToPoint(
    private val vp: MapViewport,
    private val lat: Double,
    private val lng: Double,
) : () -> Unit {
    /**
     * Always resets zoom to 17, whatever the current level.
     */
    override fun invoke() { vp.moveTo(lat, lng, PIN_ZOOM) }
}
