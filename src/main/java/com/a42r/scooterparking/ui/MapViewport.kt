package com.a42r.scooterparking.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

import com.a42r.scooterparking.domain.Mercator

import kotlin.math.pow

/**
 * Pan/zoom model: the map center is kept as fractional tile coordinates
 * (cx, cy) at the current zoom level. Everything is plain mutable state,
 * no animation, so pan/zoom is instant and cheap to mutate.
 */
class MapViewport(lat: Double, lng: Double, zoom: Int) {
    var zoom by mutableIntStateOf(zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)); private set
    /**
     * cx is unbounded after panning; wrapping is handled by centerLng and toScreen.
     */
    var cx by mutableDoubleStateOf(Mercator.xFrac(lng, this.zoom))
    var cy by mutableDoubleStateOf(Mercator.yFrac(lat, this.zoom))

    // -------- derived center (state reads, so readers recompose on change) --------

    val centerLat: Double
        get() = Mercator.latOf(cy, zoom).coerceIn(-85.0, 85.0)

    val centerLng: Double
        get() = (Mercator.lngOf(cx, zoom) + 180.0).mod(360.0) - 180.0

    // -------- navigation --------

    fun moveTo(lat: Double, lng: Double, z: Int = zoom) {
        zoom = z.coerceIn(MIN_ZOOM, MAX_ZOOM)
        cx = Mercator.xFrac(lng, zoom)
        cy = Mercator.yFrac(lat.coerceIn(-85.0, 85.0), zoom)
    }

    /** Δzoom steps, keeping the current center (tile coordinates are rescaled). */
    fun zoomBy(delta: Int) {
        val z = (zoom + delta).coerceIn(MIN_ZOOM, MAX_ZOOM)
        if (z == zoom) return
        // Tile coordinates scale by 2 per zoom step, e.g. 10 to 12 multiplies cx and cy by 4.
        val factor = 2.0.pow(z - zoom)
        cx *= factor
        cy *= factor
        zoom = z
    }

    /** Finger drag: content follows the finger. */
    fun panPx(dx: Float, dy: Float, tilePx: Float) {
        cx -= dx / tilePx
        // cy is clamped to the world height [0, 2^zoom], while cx may drift freely.
        cy = (cy - dy / tilePx).coerceIn(0.0, (1 shl zoom).toDouble())
    }

    fun toScreen(lat: Double, lng: Double, widthPx: Float, heightPx: Float, tilePx: Float): Pair<Float, Float> {
        val tx = Mercator.xFrac(lng, zoom)
        var dx = tx - cx
        val n = (1 shl zoom).toDouble()
        // Wrap horizontally so the point is drawn on the nearest world copy, however many widths away
        dx = (dx + n / 2.0).mod(n) - n / 2.0
        val ty = Mercator.yFrac(lat, zoom)
        val dy = ty - cy
        return Pair(widthPx / 2f + (dx * tilePx).toFloat(), heightPx / 2f + (dy * tilePx).toFloat())
    }

    /** One zoom step in, keeping the centre. */
    fun zoomIn() = zoomBy(1)

    /** One zoom step out, keeping the centre. */
    fun zoomOut() = zoomBy(-1)

    /** A point's fractional tile coordinates (x, y) at the current zoom, like [cx] and [cy]. */
    fun worldFrac(lat: Double, lng: Double): Pair<Double, Double> =
        Mercator.xFrac(lng, zoom) to Mercator.yFrac(lat, zoom)
}
