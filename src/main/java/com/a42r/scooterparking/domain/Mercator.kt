package com.a42r.scooterparking.domain

import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sinh
import kotlin.math.tan

/** Web-Mercator tile math for 256px tiles at whole zooms. */
object Mercator {
    const val TILE_PX = 256

    /** Fractional slippy-tile y at [zoom] for latitude [lat] (degrees). */
    fun yFrac(lat: Double, zoom: Int): Double {
        val rad = Math.toRadians(lat)
        // Tiles per axis is 2^zoom, so zoom must stay within 0..30; 1 shl 31 turns negative.
        val n = 1 shl zoom
        // At zoom 1, latitude 0 gives 1.0, the middle of a 2-tile map. Near the poles the value
        // runs off to infinity, so latitudes beyond about ±85.05 fall outside the tile grid.
        return (1.0 - ln(tan(rad) + 1.0 / cos(rad)) / Math.PI) / 2.0 * n
    }

    /** Fractional slippy-tile x at [zoom] for longitude [lng] (degrees). */
    fun xFrac(lng: Double, zoom: Int): Double = (lng + 180.0) / 360.0 * (1 shl zoom)

    /** Inverse of [yFrac]: the latitude that sits at fractional tile y [yFrac] at [zoom]
     *  (the exact Web-Mercator arctangent-sinh). */
    fun latOf(yFrac: Double, zoom: Int): Double {
        val n = 1 shl zoom
        return Math.toDegrees(atan(sinh(Math.PI - yFrac * (2.0 * Math.PI) / n)))
    }

    /** Inverse of [xFrac]: the longitude that sits at fractional tile x [xFrac] at [zoom]. */
    fun lngOf(xFrac: Double, zoom: Int): Double = xFrac / (1 shl zoom) * 360.0 - 180.0
}
