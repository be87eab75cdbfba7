/*
 * Zooms the map viewport out by one level when invoked.
 */
package com.a42r.scooterparking.ui

internal class ZoomOutAction(private val vp: MapViewport) : () -> Unit {
    override fun invoke() = vp.zoomBy(-1)
}
