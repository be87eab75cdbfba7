/*
 * A no-argument function object that passes the viewport's center and any picked place's label to
 * onPicked.
 */
package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.Place
import com.a42r.scooterparking.domain.PlacesClient

internal class PickedLocationCallback(
    private val onPicked: (lat: Double, lng: Double, label: Place?) -> Unit,
    private val vp: MapViewport,
    private val picked: PlacesClient.Picked?,
) : () -> Unit {
    /**
     * The center is read when invoked, not when the object is built.
     */
    override fun invoke() = onPicked(vp.centerLat, vp.centerLng, picked?.place)
}
