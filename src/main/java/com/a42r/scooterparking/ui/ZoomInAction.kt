/*
 * Zooms the map viewport in by one level when invoked.
 */
package com.a42r.scooterparking.ui

internal class ZoomInAction(private val vp: MapViewport) : () -> Unit {
    override fun invoke() = vp.zoomBy(1)
}
