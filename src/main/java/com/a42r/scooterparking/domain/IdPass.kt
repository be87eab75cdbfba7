package com.a42r.scooterparking.domain

import kotlin.math.min

/** Decides which regions the ID pass reads and what a read does to the listed ID. */
object IdPass {
    /** Confidence floor of the ID check; capped replacements stay just below it. */
    const val CHECK_BELOW = 0.85f

    /** Check mode: the listed ID needs no ID pass, so a read can only confirm or challenge it. */
    fun checkMode(deviceId: String?, confidence: Float): Boolean = !IdReader.needsIdPass(deviceId, confidence)

    /** Up to two located ID regions; otherwise, outside check mode, the reader's candidates
     *  from the analysis boxes. */
    fun regions(
        located: Map<Int, NormBox>,
        analysisBoxes: Map<Int, NormBox>,
        assessments: List<PhotoAssessment>,
        nPhotos: Int,
        closeups: Set<Int>,
        check: Boolean,
    ): List<IdReader.Region> {
        // Located regions win outright; at most the first two in map order are read.
        if (located.isNotEmpty()) {
            return located.entries.take(IdReader.MAX_REGIONS).map { IdReader.Region(it.key, it.value) }
        }
        // Candidate guessing runs only in fill mode; check mode reads only where an ID was
        // located.
        if (!check && analysisBoxes.isNotEmpty()) {
            return IdReader.candidates(analysisBoxes, assessments, nPhotos, closeups)
        }
        return emptyList()
    }

    /** What a read does to the listed ID. */
    sealed interface Decision {
        /** The read matches the listed ID. */
        data class Confirm(
            val photo: Int,
        ) : Decision

        /** Leave the listed ID as it is. */
        data object Keep : Decision

        /** Replace the listed ID with [read]; [replaced] is the ID being replaced, if any. */
        data class Replace(
            val read: IdReader.Validated,
            val photo: Int,
            val replaced: String?,
        ) : Decision
    }

    /**
     * Fill mode replaces on any accepted read; check mode confirms a match, or replaces with a
     * read whose confidence may be capped.
     */
    fun decide(
        deviceId: String?,
        confidence: Float,
        reply: IdReader.IdReply?,
        photo: Int,
        format: String?,
    ): Decision {
        val checkMode = checkMode(deviceId, confidence)
        val validated = IdReader.accept(reply, format)
        if (!checkMode) {
            // Fill mode: an accepted read replaces the listed ID.
            return if (validated != null) {
                // A blank listed ID is reported as no ID being replaced.
                Decision.Replace(validated, photo, deviceId?.takeUnless { it.isBlank() })
            } else {
                Decision.Keep
            }
        }
        val readId = reply?.vehicleId
        // The match uses the raw reply, before format acceptance, so a confirmation needs no valid
        // format.
        if (readId != null && IdReader.normalise(readId) == IdReader.normalise(deviceId ?: "")) {
            return Decision.Confirm(photo)
        }
        // A differing read that fails acceptance leaves the listed ID untouched.
        if (validated == null) return Decision.Keep
        // A disagreeing read keeps its confidence only when the listed ID fails the operator's format;
        // otherwise it is capped just below CHECK_BELOW.
        val listedMismatch =
            !format.isNullOrBlank() &&
                IdReader.validateId(deviceId ?: "", 1f, format).status == IdReader.FormatStatus.MISMATCH
        val read =
            if (listedMismatch) {
                validated
            } else {
                // E.g. a 0.97 read becomes 0.84, so the replaced ID counts as needing a further
                // check rather than being trusted outright.
                validated.copy(confidence = min(validated.confidence, CHECK_BELOW - 0.01f))
            }
        return Decision.Replace(read, photo, deviceId)
    }
}
