package com.a42r.scooterparking.domain

import java.io.File

/**
 * Byte budgets for encoded photos. [fit] walks the dimension ladder from the
 * first entry and, for each dimension, the quality ladder from the first
 * entry, returning the first encoding that fits.
 */
internal object PhotoBudget {

    /** Total attachment budget across all attached photos. */
    const val ATTACH_TOTAL = 350_000
    /** Thumbnail byte budget. */
    const val THUMB_MAX = 40_000
    /** Thumbnail downsample edge target, px. */
    const val THUMB_DIM = 320
    /** Thumbnail JPEG quality ceiling on the fit ladder. */
    const val THUMB_QUALITY = 70
    /** Static-map byte budget. */
    const val MAP_MAX = 60_000
    /** Maximum number of thumbnails. */
    const val MAX_THUMBS = 4

    /**
     * Tried in order, largest first, so the first fit is the biggest dimension within budget.
     */
    private val ATTACH_DIMS = listOf(1280, 1024, 800, 640, 480)
    private val QUALITIES = listOf(80, 70, 60, 50)

    /**
     * Returns the first encoding within [maxBytes], or the smallest one seen
     * if none fits. Stops early and returns the smallest so far when the
     * encoder yields null.
     */
    fun fit(
        file: File,
        encoder: JpegEncoder,
        maxBytes: Int,
        dims: List<Int>,
        qualities: List<Int> = QUALITIES,
    ): ByteArray? {
        var smallest: ByteArray? = null
        for (dim in dims) {
            for (quality in qualities) {
                // An encoder failure ends the whole search, so later dimensions are never tried
                // and the smallest earlier result (possibly null) is returned.
                val bytes = encoder.encode(file, dim, quality) ?: return smallest
                if (bytes.size <= maxBytes) return bytes
                // Keeps the smallest oversize encoding so the caller still gets a best effort when
                // nothing fits.
                if (smallest == null || bytes.size < smallest.size) smallest = bytes
            }
        }
        return smallest
    }

    /** Per-photo byte budget shared across all attached photos. */
    fun attachments(
        files: List<File>,
        encoder: JpegEncoder,
        total: Int = ATTACH_TOTAL,
    ): List<Pair<File, ByteArray>> {
        if (files.isEmpty()) return emptyList()
        // Integer division: 350000 bytes over 3 files gives 116666 each; the remainder is unused.
        val perFile = total / files.size
        // Files whose encoding fails are dropped, so the result can be shorter than the input.
        return files.mapNotNull { file ->
            fit(file, encoder, perFile, ATTACH_DIMS)?.let { file to it }
        }
    }

    /** Small thumbnail encoding. */
    fun thumbnail(file: File, encoder: JpegEncoder): ByteArray? =
        fit(file, encoder, THUMB_MAX, listOf(THUMB_DIM, 280, 240),
            listOf(THUMB_QUALITY, 60, 50, 40))

    /** Static-map encoding. */
    fun map(file: File, encoder: JpegEncoder): ByteArray? =
        fit(file, encoder, MAP_MAX, listOf(600, 480, 400), listOf(75, 65, 55, 45))
}
