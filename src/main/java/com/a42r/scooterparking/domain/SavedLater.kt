package com.a42r.scooterparking.domain

/** Rules for reports the user saved to finish later. */
object SavedLater {
    /**
     * A report saved for later whose scooter was seen more than [DraftAge.STALE_AFTER_MS] ago: the
     * scooter may have moved, so sending it needs the user's say-so. The time seen is [draftTime],
     * else when it was saved.
     */
    fun needsLodgeAnyway(kind: DraftKind?, draftTime: Long?, savedAt: Long?, now: Long): Boolean {
        // With neither time known, the user is never asked. A draftTime wins over savedAt even
        // when it is older.
        val seen = draftTime ?: savedAt ?: return false
        return kind == DraftKind.SAVED_LATER && DraftAge.isStale(seen, now)
    }
}
