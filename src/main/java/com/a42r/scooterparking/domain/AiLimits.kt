package com.a42r.scooterparking.domain

/**
 * Hard caps on AI usage.
 *
 * - the AI may read a given PHOTO at most [MAX_PER_PHOTO] times;
 * - the AI may touch a given REPORT at most [MAX_PER_REPORT] times.
 *
 * This is the pure decision + accounting; persistence of the counts is the caller's concern.
 */
object AiLimits {

    /**
     * Upper bound on AI reads of any single photo; a fourth read of the same photo is blocked.
     */
    const val MAX_PER_PHOTO = 3

    /** Upper bound on a single report's total AI interactions. */
    const val MAX_PER_REPORT = 9

    /** Which cap blocks a call, with its message. */
    enum class Scope(val message: String) {
        /**
         * Shown to the user when the block comes from one photo's count.
         */
        PHOTO("AI limit for this photo reached — adjust the area yourself or type the ID."),
        /**
         * Shown to the user when the block comes from the report total, which wins over any photo
         * block.
         */
        REPORT("AI limit for this report reached — you can still fill in or correct the details yourself.")
    }

    /**
     * Accumulated AI interactions: [report] = total calls on this report; [photos] = total AI reads
     * per photo.
     */
    data class Use(
        val report: Int = 0,
        val photos: Map<String, Int> = emptyMap()
    ) {
        /** AI interactions remaining on this report before the [MAX_PER_REPORT] cap blocks it. */
        fun left(): Int = (MAX_PER_REPORT - report).coerceAtLeast(0)

        /** AI reads remaining on [photo] before its [MAX_PER_PHOTO] cap blocks it. */
        fun leftFor(photo: String): Int = (MAX_PER_PHOTO - (photos[photo] ?: 0)).coerceAtLeast(0)
    }

    /**
     * Null when a call that would read [photos] is allowed; otherwise which [Scope] blocks it. The
     * report cap is checked first, then each photo's. An empty [photos] only meets the report cap.
     */
    fun check(use: Use, photos: Collection<String>): Scope? = when {
        // With report at 9 the call is blocked even when every photo still has reads left.
        use.report >= MAX_PER_REPORT -> Scope.REPORT
        else -> photos.firstOrNull { (use.photos[it] ?: 0) >= MAX_PER_PHOTO }?.let { Scope.PHOTO }
    }

    /**
     * The new totals charged for [photos] after a call was allowed: the report counter advances
     * unconditionally, and each DISTINCT photo read advances its own.
     */
    fun charge(use: Use, photos: Collection<String>): Use =
        Use(
            report = use.report + 1,
            photos = use.photos + photos.distinct().associateWith { (use.photos[it] ?: 0) + 1 }
        )
}
