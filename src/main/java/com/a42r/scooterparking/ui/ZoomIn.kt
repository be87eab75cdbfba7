package com.a42r.scooterparking.ui

/** Zoom-in button handler of the point map. */
internal class ZoomIn(private val vp: MapViewport) : () -> Unit {
    /**
     * Steps one level; any limit is left to the viewport.
     */
    override fun invoke() { vp.zoomBy(+1) }
}
