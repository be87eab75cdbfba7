package com.a42r.scooterparking.domain

import com.a42r.scooterparking.data.ViolationType

/**
 * Merges a fresh AI recognition into the report while protecting anything the USER set by hand. Pure.
 *
 * For `operator` / `deviceId` a user-edited value stands and a diverging AI reading is surfaced as an
 * [AiSuggestion]. `reasons`, `notes` and `urgent` take the fresh detection unless the user edited them.
 */
object AiMerge {

    /** Confidence a non-blank user-held value is reported with. */
    const val USER_CONFIDENCE = 1f

    /**
     * Recheck the report after fresh AI [ai], honouring the user's hand edits recorded in [userEdited].
     * [cur] is the fields before merging. The result lists which fields changed and the
     * operator/deviceId suggestions for user-held slots.
     */
    fun recheck(cur: AiFields, ai: AiReading, userEdited: Set<ReportField>): AiMergeResult {
        // Filled by pick only for user-edited operator and deviceId slots.
        val suggestions = mutableListOf<AiSuggestion>()

        // Destructuring keeps value and confidence together, so a taken AI value never pairs with
        // the old confidence.
        val (operator, opConf) = pick(userEdited, suggestions, ReportField.OPERATOR,
            cur.operator, cur.operatorConfidence, ai.operator, ai.operatorConfidence)
        val (deviceId, devConf) = pick(userEdited, suggestions, ReportField.DEVICE_ID,
            cur.deviceId, cur.deviceIdConfidence, ai.deviceId, ai.deviceIdConfidence)

        // aiReasonCount tracks how many current reasons came from the model; a user edit resets it
        // to the full user set size.
        val reasons: Set<ViolationType>
        val aiReasonCount: Int
        when {
            // User-held reasons are kept even when the model found new ones, and no suggestion is
            // recorded for them.
            ReportField.REASONS in userEdited -> { reasons = cur.reasons; aiReasonCount = cur.reasons.size }
            // A fresh non-empty detection replaces the current set entirely rather than adding to
            // it.
            ai.reasons.isNotEmpty() -> { reasons = ai.reasons; aiReasonCount = ai.reasons.size }
            else -> { reasons = cur.reasons; aiReasonCount = cur.aiReasonCount }   // no reasons detected — keep current
        }

        val notes: String
        when {
            ReportField.NOTES in userEdited -> notes = cur.notes
            // A blank AI note never wipes existing notes.
            ai.notes.isNotBlank() -> notes = ai.notes
            else -> notes = cur.notes                                             // no notes detected — keep current
        }

        // A re-check can only ESCALATE urgent — never clear it; a user-edited value is never overridden.
        val urgent = if (ReportField.URGENT in userEdited) cur.urgent
                     else cur.urgent || ai.urgent

        val fields = AiFields(operator, opConf, deviceId, devConf, reasons, aiReasonCount, notes, urgent)

        // what changed since [cur] by VALUE
        val changed = buildSet {
            // Changes are compared by value, so an AI reading equal to the current value is not
            // reported even if its confidence changed.
            if (operator != cur.operator) add(ReportField.OPERATOR)
            if (deviceId != cur.deviceId) add(ReportField.DEVICE_ID)
            if (reasons != cur.reasons) add(ReportField.REASONS)
            if (notes != cur.notes) add(ReportField.NOTES)
            if (urgent != cur.urgent) add(ReportField.URGENT)
        }
        return AiMergeResult(fields, changed, suggestions)
    }

    /** One single-valued field. Returns the field's new (value, confidence) and, when the user holds
     *  the slot, records the diverging AI value as an [AiSuggestion].
     *
     *  Unedited fields take a non-blank AI value when the current value is blank or the AI confidence
     *  is at least the current one. */
    private fun pick(
        userEdited: Set<ReportField>, out: MutableList<AiSuggestion>, field: ReportField,
        curValue: String, curConf: Float, aiValue: String?, aiConf: Float
    ): Pair<String, Float> {
        // Blank or whitespace-only AI values count as no reading, and kept values are trimmed.
        val ai = aiValue?.trim()?.takeIf { it.isNotEmpty() }
        if (field in userEdited) {
            // The user's value stands; a different AI reading becomes a suggestion.
            if (ai != null && !ai.equals(curValue.trim(), ignoreCase = true)) {
                out += AiSuggestion(field, ai, aiConf)
            }
            // A user-held non-blank value reports confidence 1; a blank user value reports 0.
            return curValue to (if (curValue.isNotBlank()) USER_CONFIDENCE else 0f)
        }
        // Ties go to the AI: an equal confidence of 0.8 against 0.8 replaces the current value.
        return if (ai != null && (curValue.isBlank() || aiConf >= curConf)) ai to aiConf else curValue to curConf
    }
}
