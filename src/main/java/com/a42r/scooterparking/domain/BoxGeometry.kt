package com.a42r.scooterparking.domain

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Pure coordinate math for the annotation boxes. All box coordinates are
 * normalized to the photo, 0..1 (a [NormBox]); this object converts to and from
 * pixel space when drawing or cropping, and implements the interactive
 * box-adjust gestures (move, corner-resize, hit-testing).
 */
object BoxGeometry {

    /** The four corner handles a box-adjust drag can grab. */
    enum class Corner { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

    /** Result of a touch-down hit test against the current box set. */
    sealed interface Hit {
        /** Grabbed a corner handle of the box at [index]. */
        data class Handle(val index: Int, val corner: Corner) : Hit

        /** Touched inside the box at [index] (not on a corner). */
        data class Inside(val index: Int) : Hit

        /** Touched empty space. */
        data object None : Hit
    }

    /** Minimum box edge, as a fraction of the photo. */
    const val MIN_FRACTION = 0.02f

    /** Tolerance so an edge sitting exactly on a pixel boundary is not nudged
     *  into the neighbouring pixel by float noise. */
    private const val EPS = 0.001f

    /** Converts a normalized [box] to integer [PixelRect] pixels for the given
     *  bitmap size, clamped to the bitmap bounds. Returns null when the size is
     *  not positive or the box collapses to less than a pixel. */
    fun toPixels(box: NormBox, width: Int, height: Int): PixelRect? {
        if (width <= 0 || height <= 0) return null
        // Epsilon moves left/top edges up before flooring, so 0.25 * 400 computed as 99.9999 still
        // lands on pixel 100 rather than 99.
        val left = floor(box.x * width + EPS).toInt().coerceIn(0, width)
        val top = floor(box.y * height + EPS).toInt().coerceIn(0, height)
        // Right/bottom edges take ceil after subtracting EPS, so an edge a hair past a pixel
        // boundary does not add a whole extra pixel.
        val right = ceil((box.x + box.w) * width - EPS).toInt().coerceIn(0, width)
        val bottom = ceil((box.y + box.h) * height - EPS).toInt().coerceIn(0, height)
        // Clamping can pinch a box lying fully off the bitmap to zero width; such a box yields
        // null instead of an empty rect.
        if (right - left < 1 || bottom - top < 1) return null
        return PixelRect(left, top, right, bottom)
    }

    /** Converts integer [PixelRect] bounds back to a normalized [NormBox] for a
     *  bitmap of the given size (the inverse of [toPixels]). */
    fun fromPixels(r: PixelRect, width: Int, height: Int): NormBox = NormBox(
        x = r.left.toFloat() / width,
        y = r.top.toFloat() / height,
        w = r.width.toFloat() / width,
        h = r.height.toFloat() / height,
    )

    /** Clamps [b] into the photo and enforces a [minW]x[minH] minimum size while
     *  keeping the box's center fixed. Sizes are clamped first, then the center
     *  is nudged inward by any overflow. */
    fun clamp(b: NormBox, minW: Float = MIN_FRACTION, minH: Float = MIN_FRACTION): NormBox {
        // The minimum is capped at 1 so coerceIn never gets a lower bound above its upper bound,
        // which would throw.
        val w = b.w.coerceIn(minW.coerceAtMost(1f), 1f)
        val h = b.h.coerceIn(minH.coerceAtMost(1f), 1f)
        // Center comes from the original size, so a 0.01-wide box at x=0.5 grows to 0.02 around
        // center 0.505, giving x=0.495.
        val cx = b.x + b.w / 2f
        val cy = b.y + b.h / 2f
        // Since w is at most 1, the range 0..1-w is never empty; overflow past either edge shifts
        // the box back inward.
        val x = (cx - w / 2f).coerceIn(0f, 1f - w)
        val y = (cy - h / 2f).coerceIn(0f, 1f - h)
        return NormBox(x, y, w, h)
    }

    /** Grows (a positive [pad] fraction) or shrinks (a negative [pad]) [b] around
     *  its center, both dimensions by the same fraction, clamped back onto the
     *  photo. */
    fun padded(b: NormBox, pad: Float): NormBox {
        // Left/top clip at 0 independently of right/bottom, so near an edge the padding is
        // lopsided and the center moves.
        val x = max(0f, b.x - b.w * pad)
        val y = max(0f, b.y - b.h * pad)
        // With pad = 0.1 on x=0.2, w=0.5: left 0.15, right 0.75, width 0.6.
        val right = min(1f, b.x + b.w * (1f + pad))
        val bottom = min(1f, b.y + b.h * (1f + pad))
        return NormBox(x, y, right - x, bottom - y)
    }

    /** Builds the box spanned by two drag points (any corner order), normalized
     *  and clamped to [minW]x[minH]. */
    fun fromPoints(
        x0: Float, y0: Float, x1: Float, y1: Float,
        minW: Float = MIN_FRACTION, minH: Float = MIN_FRACTION,
    ): NormBox {
        val left = min(x0, x1).coerceIn(0f, 1f)
        val top = min(y0, y1).coerceIn(0f, 1f)
        val right = max(x0, x1).coerceIn(0f, 1f)
        val bottom = max(y0, y1).coerceIn(0f, 1f)
        // Endpoints are clamped to the photo before clamp() applies the minimum, so a zero-size
        // tap still gives a minW x minH box.
        return clamp(NormBox(left, top, right - left, bottom - top), minW, minH)
    }

    /** Translates [b] by ([dx],[dy]) in normalized units, clamped to the photo. */
    fun move(b: NormBox, dx: Float, dy: Float): NormBox = b.copy(
        x = (b.x + dx).coerceIn(0f, (1f - b.w).coerceAtLeast(0f)),
        y = (b.y + dy).coerceIn(0f, (1f - b.h).coerceAtLeast(0f)),
    )

    /**
     * Drags [corner] of [b] by ([dx],[dy]) in normalized units. The opposite
     * corner stays anchored; the moving corner is clamped so edges never cross
     * (preserving the [minW]x[minH] minimum) and so the box never leaves the
     * photo.
     */
    fun resize(
        b: NormBox,
        corner: Corner,
        dx: Float,
        dy: Float,
        minW: Float = MIN_FRACTION,
        minH: Float = MIN_FRACTION,
    ): NormBox {
        var left = b.x
        var top = b.y
        var right = b.x + b.w
        var bottom = b.y + b.h
        when (corner) {
            // Each moving edge is bounded by the fixed opposite edge minus the minimum, keeping
            // edges from crossing and the box at least minW x minH.
            Corner.TOP_LEFT -> { left = (left + dx).coerceIn(0f, right - minW); top = (top + dy).coerceIn(0f, bottom - minH) }
            Corner.TOP_RIGHT -> { right = (right + dx).coerceIn(left + minW, 1f); top = (top + dy).coerceIn(0f, bottom - minH) }
            Corner.BOTTOM_LEFT -> { left = (left + dx).coerceIn(0f, right - minW); bottom = (bottom + dy).coerceIn(top + minH, 1f) }
            Corner.BOTTOM_RIGHT -> { right = (right + dx).coerceIn(left + minW, 1f); bottom = (bottom + dy).coerceIn(top + minH, 1f) }
        }
        return NormBox(left, top, right - left, bottom - top)
    }

    /**
     * Hit-tests a touch at ([px],[py]) in view pixels against the photo-aligned
     * boxes. A handle of the [selected] box wins over dragging inside any box;
     * when [selected] is null only interiors count. Boxes are normalized to the
     * photo, so a point maps to photo space via the view dimensions. Among
     * overlapping boxes the one with the higher index wins.
     */
    fun hitTest(
        boxes: List<NormBox>,
        selected: Int?,
        px: Float,
        py: Float,
        viewW: Float,
        viewH: Float,
        handlePx: Float,
        slopPx: Float,
    ): Hit {
        if (selected != null && selected in boxes.indices) {
            val b = boxes[selected]
            val corners = listOf(
                Corner.TOP_LEFT to (b.x to b.y),
                Corner.TOP_RIGHT to ((b.x + b.w) to b.y),
                Corner.BOTTOM_LEFT to (b.x to (b.y + b.h)),
                Corner.BOTTOM_RIGHT to ((b.x + b.w) to (b.y + b.h)),
            )
            // Corner distance uses the larger axis offset (a square handle zone); the closest
            // corner within handlePx wins if zones overlap.
            val nearest = corners
                .map { (c, pt) -> c to max(abs(pt.first * viewW - px), abs(pt.second * viewH - py)) }
                .filter { it.second <= handlePx }
                .minByOrNull { it.second }
            if (nearest != null) return Hit.Handle(selected, nearest.first)
        }
        // Scanning from the highest index picks the topmost box when boxes overlap.
        for (i in boxes.indices.reversed()) {
            val b = boxes[i]
            // Slop widens each box by slopPx on every side so touches just outside the edge still
            // hit.
            val left = b.x * viewW - slopPx
            val right = (b.x + b.w) * viewW + slopPx
            val top = b.y * viewH - slopPx
            val bottom = (b.y + b.h) * viewH + slopPx
            if (px in left..right && py in top..bottom) return Hit.Inside(i)
        }
        return Hit.None
    }
}
