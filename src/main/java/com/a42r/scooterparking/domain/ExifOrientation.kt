package com.a42r.scooterparking.domain

/**
 * Maps coordinates between the **raw** image pixel grid and the **display** frame
 * (EXIF orientation applied). 2D affine only (rotation + optional flip from the 8 EXIF codes),
 * so the conversion is exact.
 *
 * `u` is horizontal fraction (0=left), `v` vertical (0=top).
 */
data class ExifOrientation(val degrees: Int, val mirror: Boolean) {

    /** True when axes swap (codes 5/6/7/8): display w = rawH, display h = rawW. */
    val swapsAxes: Boolean get() = degrees == 90 || degrees == 270

    /** Display-space pixel size for a raw of [rawW]×[rawH]. */
    fun displaySize(rawW: Int, rawH: Int): Pair<Int, Int> =
        if (swapsAxes) rawH to rawW else rawW to rawH

    /** Raw (u,v) → display (u,v). */
    fun rawToDisplay(u: Float, v: Float): Pair<Float, Float> {
        // Clockwise rotation of the point. For example, at 90 degrees raw (0.2, 0.1) becomes
        // display (0.9, 0.2).
        val (ru, rv) = when (degrees) {
            90 -> (1f - v) to u
            180 -> (1f - u) to (1f - v)
            270 -> v to (1f - u)
            else -> u to v
        }
        // The flip is across the vertical axis and is applied after rotating, so codes 5 and 7
        // come out as transpose and transverse.
        return (if (mirror) 1f - ru else ru) to rv
    }

    /** Display (u,v) → raw (u,v). */
    fun displayToRaw(u: Float, v: Float): Pair<Float, Float> {
        // Undo the mirror first, because rawToDisplay applies it last, after rotating; the inverse
        // runs the same steps in reverse order.
        val ru = if (mirror) 1f - u else u
        val rv = v
        return when (degrees) {
            90 -> rv to (1f - ru)
            180 -> (1f - ru) to (1f - rv)
            270 -> (1f - rv) to ru
            else -> ru to rv
        }
    }

    fun rawToDisplay(b: NormBox): NormBox = mapBox(b, ::rawToDisplay)
    fun displayToRaw(b: NormBox): NormBox = mapBox(b, ::displayToRaw)

    /** Affine maps axis-aligned boxes to axis-aligned boxes; min/max the two mapped opposite corners. */
    private fun mapBox(b: NormBox, f: (Float, Float) -> Pair<Float, Float>): NormBox {
        val (x1, y1) = f(b.x, b.y)
        // The opposite corner can land above or left of the first one after mapping, so the box is
        // rebuilt with min and max rather than by mapping width and height.
        val (x2, y2) = f(b.x + b.w, b.y + b.h)
        val left = minOf(x1, x2); val top = minOf(y1, y2)
        return NormBox(left, top, maxOf(x1, x2) - left, maxOf(y1, y2) - top)
    }

    companion object {
        val NORMAL = ExifOrientation(0, false)

        /** EXIF orientation tag → transform. 1 = NORMAL (and undefined/0 → NORMAL). */
        fun of(code: Int): ExifOrientation = when (code) {
            // Codes 5 to 8 rotate by 90 or 270 degrees, so swapsAxes is true for them.
            2 -> ExifOrientation(0, true)
            3 -> ExifOrientation(180, false)
            4 -> ExifOrientation(180, true)
            5 -> ExifOrientation(90, true)
            6 -> ExifOrientation(90, false)
            7 -> ExifOrientation(270, true)
            8 -> ExifOrientation(270, false)
            else -> NORMAL
        }
    }
}
