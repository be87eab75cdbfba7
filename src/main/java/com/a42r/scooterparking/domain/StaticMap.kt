package com.a42r.scooterparking.domain

import com.a42r.scooterparking.BuildConfig
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

/**
 * Slippy-map math for offline static maps. Pure Web-Mercator tile math.
 * No Android dependencies — every function is deterministic.
 */
object StaticMap {

    /**
     * Defaults for plan(); the window is WIDTH×HEIGHT output pixels at ZOOM.
     */
    const val WIDTH = 600
    const val HEIGHT = 400
    const val ZOOM = 17

    const val TILE = 256

    const val ATTRIBUTION = "© OpenStreetMap contributors"

    /** Equatorial metres/pixel at zoom 0 for slippy-map tiles. */
    private const val M_PER_PX_Z0 = 156543.03392

    /** A tile's top-left corner position in the rendered canvas (pre-clipping). */
    data class TilePlacement(
        val z: Int,
        val x: Int,
        val y: Int,
        /** Canvas X of tile top-left (may be negative / overflow edges). */
        val left: Int,
        /** Canvas Y of tile top-left (may be negative / overflow edges). */
        val top: Int
    )

    /**
     * Zoom-aware static map plan. The canvas's top-left corner sits at world
     * pixel (centreX − width/2, centreY − height/2); each tile is placed at
     * [TilePlacement.left]/[TilePlacement.top].
     *
     * @param width output bitmap width, in pixels.
     * @param height output bitmap height, in pixels.
     * @param zoom slippy-map zoom level.
     * @param tiles tile placements intersecting the rendered window, row-major
     *   (outer loop y, inner x) — sorted by (y asc, then x asc).
     * @param markerX marker pixel X position, relative to the output bitmap's
     *   top-left corner.
     * @param markerY marker pixel Y position, relative to the output bitmap's
     *   top-left corner.
     * @param accuracyPx accuracy-radius pixel count (present only if caller supplied
     *   a valid accuracy in metres).
     */
    data class Plan(
        val width: Int,
        val height: Int,
        val zoom: Int,
        val tiles: List<TilePlacement>,
        val markerX: Float,
        val markerY: Float,
        val accuracyPx: Float?
    )

    /** A world-pixel coordinate (Web-Mercator slippy-map space). */
    data class WorldPx(val x: Double, val y: Double)

    /**
     * Map a ([lat], [lng]) coordinate to a world-pixel position at [zoom].
     * Finer zoom → larger world dimensions (pixel size halves per zoom level).
     */
    fun worldPx(lat: Double, lng: Double, zoom: Int): WorldPx {
        /**
         * Int shift, so zoom must stay below 31. At zoom 17 this is 131072 tiles per side, a world
         * 33,554,432 px wide.
         */
        val z = 1 shl zoom
        /**
         * Longitude maps linearly: lng 0 lands at half the world width, lng -180 at 0.
         */
        val x = (lng + 180) / 360 * z * TILE
        /**
         * Clamp to the Web-Mercator latitude limit, where the projected world is square; near ±90
         * the tan/cos term diverges.
         */
        val latRad = Math.toRadians(lat.coerceIn(-85.05112878, 85.05112878))
        val y = (1 - (ln(tan(latRad) + 1 / cos(latRad)) / PI)) / 2 * z * TILE
        /**
         * Keeps y just under the world height so floor(y / TILE) never reaches n, which would be a
         * tile row past the bottom edge.
         */
        return WorldPx(x, y.coerceIn(0.0, z.toDouble() * TILE - 1e-6))
    }

    /** Which tile (x, y) contains ([lat], [lng]) at [zoom]. */
    fun tileOf(lat: Double, lng: Double, zoom: Int): Pair<Int, Int> {
        val p = worldPx(lat, lng, zoom)
        return (p.x / TILE).let { floor(it).toInt() } to
                (p.y / TILE).let { floor(it).toInt() }
    }

    /** Pixel position of ([lat], [lng]) within its containing tile. */
    fun pixelInTile(lat: Double, lng: Double, zoom: Int): Pair<Int, Int> {
        val p = worldPx(lat, lng, zoom)
        // mod, unlike %, returns a value in 0..255 even if the floored coordinate is negative.
        return (floor(p.x).toInt().mod(TILE)) to (floor(p.y).toInt().mod(TILE))
    }

    /**
     * Build a full zoom-aware static-map plan: the tiles covering the window,
     * the marker position (centred at ([lat], [lng])), and optionally the
     * accuracy radius. Pure and deterministic; no Android dependencies.
     *
     * @param lat target latitude (degrees, -90 to 90).
     * @param lng target longitude (degrees, -180 to 180).
     * @param accuracyM optional accuracy-ring radius in metres (must be a valid,
     *   finite, positive value to be included in the plan).
     * @param zoom slippy-map zoom level (defaults to [ZOOM]).
     * @param width output bitmap width in pixels (defaults to [WIDTH]).
     * @param height output bitmap height in pixels (defaults to [HEIGHT]).
     * @return a [Plan] for the renderer.
     */
    fun plan(
        lat: Double,
        lng: Double,
        accuracyM: Float? = null,
        zoom: Int = ZOOM,
        width: Int = WIDTH,
        height: Int = HEIGHT
    ): Plan {
        val px = worldPx(lat, lng, zoom)
        // The rendered window: centred on the coordinate, width×height in size.
        val left = floor(px.x - width / 2.0).toInt()
        // top can be negative near the poles; rows above the world are skipped in the loop below.
        val top = floor(px.y - height / 2.0).toInt()
        val n = 1 shl zoom

        // The window spans tiles (floorDiv) TL..BR, inclusive on both ends.
        val tiles = ArrayList<TilePlacement>()
        // Example: top 1000, height 400 spans rows floorDiv(1000)=3 through floorDiv(1399)=5,
        // three rows inclusive.
        for (ty in floorDiv(top, TILE)..floorDiv(top + height - 1, TILE)) {
            // No vertical wrap: rows outside 0 until n produce no placement, leaving that canvas
            // area unfilled.
            if (ty !in 0 until n) continue // off the world vertically
            for (tx in floorDiv(left, TILE)..floorDiv(left + width - 1, TILE)) {
                // Wrap the tile X within the world so a window crossing the
                // antimeridian still picks real tiles (x = N is the same tile as x = 0).
                val wx = ((tx % n) + n) % n
                // Canvas position: the tile's top-left, relative to the window's TL.
                val cl = tx * TILE - left
                // Placement uses the unwrapped tx, so a wrapped tile still lands next to its
                // neighbours on the canvas.
                val ct = ty * TILE - top
                tiles.add(TilePlacement(z = zoom, x = wx, y = ty, left = cl, top = ct))
            }
        }

        // Marker at the exact geocoordinate, relative to the window TL.
        val markerX = (px.x - left).toFloat()
        // Equals width/2 plus the fractional part dropped by floor: px.x 1300.4 gives left 1000
        // and markerX 300.4 when width is 600.
        val markerY = (px.y - top).toFloat()

        // Accuracy ring, in output pixels: metres ÷ metres-per-pixel at this lat/zoom.
        // Guard against invalid values: no negative radius, Infinity, or NaN in the plan.
        val accuracyPx = accuracyM
            ?.takeIf { it > 0f && it.isFinite() }
            ?.let { (it / metresPerPixel(lat, zoom)).toFloat() }

        return Plan(
            width = width,
            height = height,
            zoom = zoom,
            tiles = tiles,
            markerX = markerX,
            markerY = markerY,
            accuracyPx = accuracyPx
        )
    }

    /** OSM tile-server URL for [t]. */
    fun tileUrl(t: TilePlacement): String = "${BuildConfig.TILE_BASE_URL}/${t.z}/${t.x}/${t.y}.png"

    /**
     * Filesystem-safe static-map cache filename for a report ref — replaces any
     * character outside `[A-Za-z0-9._-]` with `_`, then appends `.png`.
     */
    fun fileName(ref: String): String =
        "map-${ref.replace(Regex("[^A-Za-z0-9._-]"), "_")}.png"

    /**
     * Rounds toward negative infinity: -1 / 256 gives -1, not 0, so partly off-world windows start
     * at the right tile.
     */
    private fun floorDiv(a: Int, b: Int) = Math.floorDiv(a, b)

    fun metresPerPixel(lat: Double, zoom: Int): Double {
        // Ground resolution shrinks with cos(lat): at lat 0, zoom 17 about 1.194 m/px; at lat 60
        // about 0.597 m/px. Near the poles this approaches 0, inflating accuracyPx.
        return M_PER_PX_Z0 * cos(Math.toRadians(lat)) / (1 shl zoom)
    }
}
