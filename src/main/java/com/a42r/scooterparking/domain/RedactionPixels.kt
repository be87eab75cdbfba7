package com.a42r.scooterparking.domain

import java.util.Arrays

/**
 * Pixel-level application of redactions. [apply] works only on the decoded ARGB [px] buffer it is
 * handed; there is no reference to the bitmap, the file, or anything outside that array.
 *
 * Boxes are clamped to the image first, and a box that ends up empty is skipped.
 */
internal object RedactionPixels {
    /** Maximum number of coarse cells per axis that [blur] averages a box down to. */
    const val GRID = 4
    const val BLACK = -0x1000000

    /** Redacts every rect in [rects] inside the [width]×[height] buffer [px], using [mode]. */
    fun apply(px: IntArray, width: Int, height: Int, rects: List<PixelRect>, mode: RedactMode) {
        // The check uses width*height; rows are read as y*width with no padding, so the buffer
        // must be tightly packed.
        require(px.size >= width * height) { "pixel buffer too small" }
        for (rect in rects) {
            // Clamping can invert nothing into range: a box fully outside becomes zero-width or
            // zero-height and is skipped below.
            val r = PixelRect(
                rect.left.coerceIn(0, width),
                rect.top.coerceIn(0, height),
                rect.right.coerceIn(0, width),
                rect.bottom.coerceIn(0, height),
            )
            if (r.width < 1 || r.height < 1) continue
            when (mode) {
                RedactMode.BLACKOUT -> {
                    for (y in r.top until r.bottom) {
                        val row = y * width
                        // Fills [left, right) per row; right is exclusive, so a box 10..20 blacks
                        // 10 pixels.
                        Arrays.fill(px, row + r.left, row + r.right, BLACK)
                    }
                }
                RedactMode.BLUR -> blur(px, width, r)
            }
        }
    }

    /** Averages [r] down to at most [GRID]×[GRID] cells, then bilinearly interpolates the cell
     *  means back across the box. The result is fully opaque. */
    private fun blur(px: IntArray, width: Int, r: PixelRect) {
        // Small boxes get fewer cells: a 3-pixel-wide box uses 3 columns, so every cell has at
        // least one pixel.
        val gw = minOf(GRID, r.width)
        val gh = minOf(GRID, r.height)
        val sums = Array(4) { DoubleArray(gw * gh) }
        val n = gw * gh
        val counts = IntArray(n)
        for (y in r.top until r.bottom) {
            // Integer division maps each pixel to a cell; for height 10 and 4 cells, rows 0-2 go
            // to cell 0, 3-4 to cell 1.
            val cy = (y - r.top) * gh / r.height
            for (x in r.left until r.right) {
                val cell = cy * gw + (x - r.left) * gw / r.width
                val c = px[y * width + x]
                // Alpha is not accumulated; the output is written opaque.
                sums[0][cell] += ((c ushr 16) and 0xFF).toDouble()
                sums[1][cell] += ((c ushr 8) and 0xFF).toDouble()
                sums[2][cell] += (c and 0xFF).toDouble()
                counts[cell]++
            }
        }
        val means = Array(3) { ch ->
            DoubleArray(n) { i ->
                val k = counts[i]
                // Guard only; with at most one cell per pixel no count ends at zero.
                if (k == 0) 0.0 else sums[ch][i] / k
            }
        }
        for (y in r.top until r.bottom) {
            // Sample position in cell space, cell centres at integer coordinates.
            val fy = (y - r.top + 0.5) * gh / r.height - 0.5
            val maxY = gh - 1
            // Pixels before the first cell centre have negative fy and clamp to cell 0, so edges
            // take the edge mean.
            val y0 = if (fy < 0.0) 0 else fy.toInt().coerceIn(0, maxY)
            val y1 = (y0 + 1).coerceAtMost(maxY)
            // ty is clamped so pixels past the last centre hold the last cell's mean instead of
            // extrapolating.
            val ty = (fy - y0).coerceIn(0.0, 1.0)
            for (x in r.left until r.right) {
                val fx = (x - r.left + 0.5) * gw / r.width - 0.5
                val maxX = gw - 1
                val x0 = if (fx < 0.0) 0 else fx.toInt().coerceIn(0, maxX)
                val x1 = (x0 + 1).coerceAtMost(maxX)
                val tx = (fx - x0).coerceIn(0.0, 1.0)
                var argb = BLACK
                for (ch in 0 until 3) {
                    val m = means[ch]
                    val row0 = y0 * gw
                    val top = m[row0 + x0] * (1 - tx) + m[row0 + x1] * tx
                    val row1 = y1 * gw
                    val bottom = m[row1 + x0] * (1 - tx) + m[row1 + x1] * tx
                    // Adding 0.5 rounds to nearest; the clamp keeps rounding noise inside a byte.
                    val v = (top * (1 - ty) + bottom * ty + 0.5).toInt().coerceIn(0, 255)
                    argb = argb or (v shl (16 - ch * 8))
                }
                px[y * width + x] = argb
            }
        }
    }
}
