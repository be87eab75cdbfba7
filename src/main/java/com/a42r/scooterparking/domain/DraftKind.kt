package com.a42r.scooterparking.domain

/**
 * Why a report is sitting as a draft. [wire] is the persisted value.
 *  - AI_UNAVAILABLE — photos + location captured without AI analysis.
 *  - LOW_CONFIDENCE — analysed, but not confidently enough to submit.
 *  - SAVED_LATER — the user chose to finish the report later.
 */
enum class DraftKind(val wire: String) {
    /**
     * The empty wire value is also what unknown or missing values fall back to in fromWire.
     */
    AI_UNAVAILABLE(""),
    LOW_CONFIDENCE("low_confidence"),
    SAVED_LATER("saved_later");

    /**
     * Keep wire strings stable: they are persisted, and changing one would make saved drafts read
     * as AI_UNAVAILABLE.
     */
    companion object {
        /** Unknown or missing values read as [AI_UNAVAILABLE]. */
        fun fromWire(v: String?): DraftKind =
            entries.firstOrNull { it.wire == v } ?: AI_UNAVAILABLE
    }
}
