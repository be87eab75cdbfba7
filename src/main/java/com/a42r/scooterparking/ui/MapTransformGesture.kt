/*
 * Pans the viewport on each gesture event and turns pinching into whole zoom steps.
 */
package com.a42r.scooterparking.ui

import androidx.compose.ui.geometry.Offset

internal class MapTransformGesture(
    private val vp: MapViewport,
    private val tilePx: Float,
) : (Offset, Offset, Float, Float) -> Unit {

    private var scale: Float = 1f
    override fun invoke(
        centroid: Offset,
        pan: Offset,
        zoom: Float,
        rotation: Float,
    ) {
        vp.panPx(pan.x, pan.y, tilePx)
        // Pinch factors multiply across events, so 1.3 × 1.3 = 1.69 exceeds 1.6, zooms in one
        // level and resets.
        scale *= zoom
        if (scale > 1.6f) {
            vp.zoomBy(1); scale = 1f
        }
        if (scale < 0.6f) {
            vp.zoomBy(-1); scale = 1f
        }
    }
}
