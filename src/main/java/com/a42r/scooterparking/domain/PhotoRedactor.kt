package com.a42r.scooterparking.domain

import android.graphics.Bitmap

/**
 * Applies a set of normalized boxes to a bitmap.
 *
 * Pixel geometry comes from [Privacy.toPixelRect] and the fill rules from [RedactionPixels].
 * This object only handles the bitmap: a mutable ARGB_8888 copy, one int[] readback and one
 * setPixels writeback.
 */
object PhotoRedactor {

    /**
     * Apply [boxes] to a mutable ARGB_8888 copy of [src] and return it. When no rect survives,
     * the unmodified copy is returned.
     *
     * A positive [pad] defaults [minPad] to 4 px; with no pad, no minimum is applied either.
     */
    fun redact(
        src: Bitmap,
        boxes: List<NormBox>,
        mode: RedactMode = RedactMode.BLUR,
        pad: Float = Privacy.PAD_FRACTION,
        minPad: Int = if (pad > 0f) Privacy.MIN_PAD_PX else 0,
    ): Bitmap {
        // Copying first leaves src untouched even when redaction is applied, and ARGB_8888 gives
        // one packed int per pixel for getPixels.
        val bitmap = src.copy(Bitmap.Config.ARGB_8888, true)
        val rects = boxes.mapNotNull { Privacy.toPixelRect(it, bitmap.width, bitmap.height, pad, minPad) }
        // With no usable rect the pixel readback and writeback are skipped, but the caller still
        // gets a fresh mutable copy.
        if (rects.isEmpty()) return bitmap
        // Holds the full frame, e.g. a 4000x3000 photo needs 12,000,000 ints (about 48 MB).
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        RedactionPixels.apply(pixels, bitmap.width, bitmap.height, rects, mode)
        // Stride equals width, matching the readback, so rows land back in place.
        bitmap.setPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return bitmap
    }

    /** [PhotoPrivacy]-aware convenience: redacts with the privacy's boxes, mode and pad. */
    fun redact(src: Bitmap, p: PhotoPrivacy): Bitmap =
        redact(src, p.redactBoxes, p.redactMode, p.redactPad)
}
