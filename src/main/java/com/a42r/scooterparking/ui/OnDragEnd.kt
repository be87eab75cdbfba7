package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState

/** Drag-end handler of the location map: stops dragging and reports the new center. */
internal class OnDragEnd(
    private val onAdjust: (Double, Double) -> Unit,
    private val vp: MapViewport,
    private val dragging: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Cleared before reporting so the callback sees the map as no longer dragged.
        dragging.value = false
        // Reports the viewport center after all pans, which is where the map was left.
        onAdjust(vp.centerLat, vp.centerLng)
    }
}
