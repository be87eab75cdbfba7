package com.a42r.scooterparking.domain

import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared bounding-box geometry for AI calls that read an image.
 *
 * Boxes arrive either as `box_2d`, `[ymin, xmin, ymax, xmax]` normalised to
 * **0..1000** with 0,0 the top-left corner, or in the legacy `{x, y, w, h}` form
 * in the 0..1 range.
 *
 * ## The invariant
 *
 * Whatever comes in here, what comes out is either null or a **rectangle that
 * lies inside the image**, on 0..1 axes.
 */
object AiBoxes {

    /** `box_2d` is normalised to 0..1000 on each axis. */
    const val SCALE = 1000.0

    /**
     * Smallest box side kept by [fromBox2d], as a fraction of the image; narrower
     * spans are grown to it. 0.01 of 4000px is 40px.
     */
    const val MIN_SIZE = 0.01

    /**
     * The floor applied to the legacy {x,y,w,h} format: a box with a side at or
     * below this fraction of the image is rejected. 0.002 is ~8px on a 4000px photo.
     */
    const val MIN_LEGACY = 0.002

    /** The `box_2d` format contract, ready to append to any prompt that reads a photo. */
    const val BOX_2D_SPEC: String =
        "\"box_2d\" = [ymin, xmin, ymax, xmax]: integers 0 to " +
        "${SCALE.toInt()}, normalised to the photo's height (y) and width (x), " +
        "with 0,0 the top-left corner - y first. Example: a box from 38% to 61% " +
        "across and 33% to 48% down is \"box_2d\": [330, 380, 480, 610]. "

    /** A loose number out of whatever a model put in the field, or null. */
    private fun num(v: Any?): Double? {
        // Booleans are refused outright, since a model's true or false is not a coordinate; JSON
        // null and absent values also give null.
        val d = when (v) {
            null, JSONObject.NULL, is Boolean -> null
            is Number -> v.toDouble()
            else -> v.toString().trim().toDoubleOrNull()
        }
        // NaN and infinities are dropped here, so every number downstream is finite and the clamps
        // and comparisons behave.
        return d?.takeIf { it.isFinite() }
    }

    /** Float on the wire, but to 4 dp so 0.66 stays 0.66 rather than 0.6599999994. */
    private fun roundTo4Dp(v: Double): Float = (kotlin.math.round(v * 10000) / 10000.0).toFloat()

    /** Four numbers out of an array, a list, or an object (keyed by [keys]); numeric strings count. */
    private fun four(raw: Any?, keys: List<String>): List<Double>? {
        // Arrays and lists must hold exactly four items; an object is read through the given keys,
        // where a missing key yields null and sinks the whole box.
        val items: List<Any?> = when (raw) {
            is JSONArray -> if (raw.length() == 4) (0 until 4).map { raw.opt(it) } else return null
            is List<*> -> if (raw.size == 4) raw else return null
            is JSONObject -> keys.map { raw.opt(it) }
            else -> return null
        }
        // One unreadable value rejects the box; no partial box is ever built.
        return items.map { num(it) ?: return null }
    }

    /**
     * The legacy {x,y,w,h} box. Accepts both {x,y,w,h} and {x,y,width,height}.
     * A value above 1 means the box was scaled to 0..1000, so it is divided back
     * down; anything outside 0..1000 then is discarded rather than clamped.
     */
    fun parseLegacy(raw: Any?): NormBox? {
        // With a JSONObject, "w" wins over "width" only when "w" is present, because opt returns
        // null for a missing key.
        val vals: List<Double> = when (raw) {
            is JSONObject -> listOf(
                raw.opt("x"), raw.opt("y"),
                raw.opt("w") ?: raw.opt("width"),
                raw.opt("h") ?: raw.opt("height"),
            ).map { num(it) ?: return null }
            else -> four(raw, emptyList()) ?: return null
        }
        // A single value above 1 switches the whole box to the 0..1000 scale, e.g. {x:250, y:100,
        // w:0.5, h:300} reads as 0.25, 0.1, 0.0005, 0.3 and is then rejected by the size floor.
        val scaled = if (vals.any { it > 1.0 }) {
            // Negative values are refused only on the 0..1000 path; in 0..1 form they are clamped
            // to 0 below.
            if (vals.any { it < 0.0 || it > SCALE }) return null
            vals.map { it / SCALE }
        } else vals
        val x = scaled[0].coerceIn(0.0, 1.0)
        val y = scaled[1].coerceIn(0.0, 1.0)
        // The width is capped at what is left right of x, so x + w never passes 1; the same holds
        // for y and h.
        val w = scaled[2].coerceIn(0.0, 1.0 - x)
        val h = scaled[3].coerceIn(0.0, 1.0 - y)
        if (w <= MIN_LEGACY || h <= MIN_LEGACY) return null
        return NormBox(roundTo4Dp(x), roundTo4Dp(y), roundTo4Dp(w), roundTo4Dp(h))
    }

    /**
     * Grow a span narrower than [MIN_SIZE] out to [MIN_SIZE] around its midpoint,
     * kept inside 0..1, rather than discarding it.
     */
    private fun grow(lo: Double, hi: Double): Pair<Double, Double> {
        // Spans at or above MIN_SIZE pass through unchanged.
        if (hi - lo >= MIN_SIZE) return lo to hi
        // Clamping the midpoint keeps the grown span inside 0..1, e.g. a span at 0.998..0.999
        // becomes 0.99..1.0.
        val mid = ((lo + hi) / 2).coerceIn(MIN_SIZE / 2, 1.0 - MIN_SIZE / 2)
        return (mid - MIN_SIZE / 2) to (mid + MIN_SIZE / 2)
    }

    /**
     * Parse a `box_2d` of `[ymin, xmin, ymax, xmax]`. A value above 1 means the
     * 0..1000 scale; otherwise the values are taken as 0..1. Reversed edges are
     * swapped back into order.
     */
    fun fromBox2d(raw: Any?): NormBox? {
        val v = four(raw, listOf("ymin", "xmin", "ymax", "xmax")) ?: return null
        // As with the legacy form, one value above 1 decides the scale for all four, e.g. [330,
        // 380, 480, 610] becomes 0.33, 0.38, 0.48, 0.61.
        val scale = if (v.any { it > 1.0 }) SCALE else 1.0
        val n = v.map { (it / scale).coerceIn(0.0, 1.0) }
        var y1 = n[0]
        var x1 = n[1]
        var y2 = n[2]
        var x2 = n[3]
        // The also-swap exchanges the two edges without a temporary variable.
        if (y1 > y2) y1 = y2.also { y2 = y1 }
        if (x1 > x2) x1 = x2.also { x2 = x1 }
        // A zero-width or zero-height box is degenerate, not small.
        if (y2 - y1 <= 0 || x2 - x1 <= 0) return null
        // The spans are grown only after the degenerate check, so a zero-size box is dropped while
        // a tiny real one is kept.
        val (nx1, nx2) = grow(x1, x2)
        val (ny1, ny2) = grow(y1, y2)
        return NormBox(roundTo4Dp(nx1), roundTo4Dp(ny1), roundTo4Dp(nx2 - nx1), roundTo4Dp(ny2 - ny1))
    }

    /**
     * Read a box out of a model's JSON response. Prefers [key2d], falling back to
     * [legacyKey] when [key2d] is absent, null or does not parse. An empty
     * [legacyKey] disables the fallback.
     */
    fun parseAiBox(obj: JSONObject?, key2d: String = "box_2d", legacyKey: String = "box"): NormBox? {
        if (obj == null) return null
        // box_2d only when present and parseable; otherwise the legacy key gets its chance.
        if (obj.has(key2d) && !obj.isNull(key2d)) fromBox2d(obj.opt(key2d))?.let { return it }
        return if (legacyKey.isNotEmpty() && obj.has(legacyKey)) parseLegacy(obj.opt(legacyKey)) else null
    }

    /**
     * A rectangle on the 0..1 axes rendered as the 0..1000 `box_2d` this module
     * parses — `[ymin, xmin, ymax, xmax]`, rounded. This is the inverse of
     * [fromBox2d], kept here so the encoding lives in one place.
     */
    fun toBox2d(b: NormBox): List<Int> = listOf(
        Math.round(b.y * SCALE).toInt(),
        Math.round(b.x * SCALE).toInt(),
        Math.round((b.y + b.h) * SCALE).toInt(),
        Math.round((b.x + b.w) * SCALE).toInt(),
    )

}
