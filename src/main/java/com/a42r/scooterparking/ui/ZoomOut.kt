package com.a42r.scooterparking.ui

/** Zoom-out button handler of the point map. */
internal class ZoomOut(private val vp: MapViewport) : () -> Unit {
    /**
     * Steps one level; any limit is left to the viewport.
     */
    override fun invoke() { vp.zoomBy(-1) }
}
