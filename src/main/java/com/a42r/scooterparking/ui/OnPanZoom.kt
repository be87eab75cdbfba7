package com.a42r.scooterparking.ui

import androidx.compose.ui.geometry.Offset

/**
 * Transform-gesture handler of the point map: pans the viewport and steps the zoom
 * level once the accumulated pinch scale passes 1.6 or drops below 0.6.
 */
internal class OnPanZoom(
    private val vp: MapViewport,
    private val tilePx: Float,
) : (Offset, Offset, Float, Float) -> Unit {
    // Pinch factor accumulated over the gesture.
    private var scale = 1f

    override fun invoke(
        centroid: Offset,
        pan: Offset,
        zoom: Float,
        rotation: Float,
    ) {
        vp.panPx(pan.x, pan.y, tilePx)
        // Scale builds up across events; one level step needs a pinch past 1.6x or below 0.6x,
        // then it resets to 1.
        scale *= zoom
        // At most one level up per event; e.g. 1.3 then 1.3 gives 1.69, so one step.
        if (scale > 1.6f) { vp.zoomBy(+1); scale = 1f }
        if (scale < 0.6f) { vp.zoomBy(-1); scale = 1f }
    }
}
