package com.a42r.scooterparking.domain

/**
 * Pure rules for choosing which photos are attached to the report and which display
 * inclusion inverts (AI "recommended" vs. manual "included").
 */
object PhotoSelection {

    /** Inclusion: explicit user choice wins; else a photo the AI actually assessed follows its
     *  recommendation; else an un-analysed photo defaults in. */
    fun isIncluded(
        photo: String,
        recommended: Set<String>?,
        analysed: Collection<String>?,
        userChoice: Map<String, Boolean>,
    ): Boolean {
        // An explicit user choice, true or false, overrides any AI recommendation.
        userChoice[photo]?.let { return it }
        // Both sets must be present and the photo analysed; a photo the AI never saw stays
        // included.
        if (recommended != null && analysed != null && photo in analysed) return photo in recommended
        return true
    }

    fun included(
        photos: List<String>,
        recommended: Set<String>?,
        analysed: Collection<String>?,
        userChoice: Map<String, Boolean>,
    ): List<String> = photos.filter { isIncluded(it, recommended, analysed, userChoice) }

    /**
     * The model's recommended indexes (0-based, sorted, ≤4) — preferring the top-level
     * pick, else per-photo `recommended` flags — then top up to at least [minCount]
     * (`min(minCount, nPhotos)`) with the best remaining by quality.
     * Null if nothing was recommended.
     */
    fun recommendedIndexes(topLevel: List<Int>?, perPhoto: List<PhotoAssessment>, nPhotos: Int, minCount: Int = 2): List<Int>? {
        // Top-level picks are 1-based; out-of-range and repeated numbers are dropped.
        val topIdx = topLevel?.map { it - 1 }?.filter { it in 0 until nPhotos }?.distinct()
        val perPhotoIdx = perPhoto.filter { it.recommended == true && it.index in 0 until nPhotos }.map { it.index }.distinct()
        // An empty top-level pick falls back to per-photo flags; if both are empty, the whole
        // result is null.
        val pick = topIdx?.takeIf { it.isNotEmpty() } ?: perPhotoIdx.ifEmpty { return null }
        val core = pick.take(MAX_RECOMMENDED)
        // With 1 photo and minCount 2, want is 1, so the top-up never asks for more photos than
        // exist.
        val want = minOf(minCount, nPhotos)
        if (core.size >= want) return core.sorted()
        val quality = perPhoto.associate { it.index to (it.quality ?: 0f) }
        // Photos with no assessment or no quality rank as 0; e.g. core [2], qualities 0.9 at 0 and
        // 0.5 at 1, so 0 is added, giving [0, 2].
        val fillers = (0 until nPhotos).filter { it !in core }.sortedByDescending { quality[it] ?: 0f }.take(want - core.size)
        return (core + fillers).sorted()
    }

    /** Swap [old] for [replacement], preserving its position. If [old] isn't in the list,
     *  replacement is appended. */
    fun <T> replaceInSlot(photos: List<T>, old: T, replacement: T): List<T> {
        val i = photos.indexOf(old)
        // The input list is never mutated; a copy is returned in both branches.
        return if (i < 0) photos + replacement else photos.toMutableList().also { it[i] = replacement }
    }

    const val MAX_CANDIDATES = 12
    /** Max photos recommended. */
    const val MAX_RECOMMENDED = 4
    /** Max image dimension and JPEG quality for images sent to the AI. */
    const val AI_MAX_DIM = 1024
    const val AI_JPEG_QUALITY = 80
}
