package com.a42r.scooterparking.ui.wizard

import kotlin.math.roundToInt

/**
 * Builds the summary chips from [WizardFacts].
 */
object SummaryChips {

    /** Confidence 0..1 as a whole percentage, or null. */
    private fun pct(c: Float?): Int? = c?.let { (it.coerceIn(0f, 1f) * 100).roundToInt() }

    /** The three fact chips: operator, vehicle ID and problem. */
    fun features(f: WizardFacts): List<SummaryChip> = listOf(
        operator(f),
        device(f),
        problems(f),
    )

    /**
     * Confidence of 0.8 or more is OK; below that the user is asked to check, e.g. 0.79 shows 79%
     * and "check".
     */
    fun operator(f: WizardFacts): SummaryChip {
        val (state, note) = when {
            f.operator.isBlank() -> ChipState.MISSING to "not identified"
            // The user picked the operator themselves — that IS good enough.
            f.operatorChosen -> ChipState.OK to "you chose it"
            // A confident enough reading counts as OK.
            f.operatorConfidence >= WizardFlow.Confidence.OPERATOR_MIN -> ChipState.OK to ""
            else -> ChipState.CHECK to "check"
        }
        // Confidence is quoted only for a machine reading; a blank operator or one the user picked
        // gets null.
        return SummaryChip(
            ChipKey.OPERATOR, "Operator", state, f.operator,
            // The user chose it themselves — don't quote a model confidence for it.
            pct = if (f.operator.isNotBlank() && !f.operatorChosen) pct(f.operatorConfidence) else null,
            note = note, step = WizardStep.OPERATOR, photo = f.logoPhoto)
    }

    fun device(f: WizardFacts): SummaryChip {
        val value = f.deviceId
        // Either the wizard flag or the first device's own flag marks the ID unreadable.
        val unreadable = f.idUnreadable || (f.devices.firstOrNull()?.idUnreadable == true)
        val ready = f.deviceIdRead && value.isNotBlank()
        // The ID is still being checked: show that instead of "not read".
        val checking = f.idChecking && !f.idChecked && !unreadable
        // Order matters: an ongoing check wins over everything, and a value marked unreadable
        // counts as settled (OK) even with no ID read.
        val (state, note) = when {
            checking -> ChipState.CHECK to "checking the vehicle ID…"
            !ready && !unreadable -> ChipState.MISSING to "not read — tap to find it in a photo"
            !ready -> ChipState.OK to "you marked it not readable"
            f.idChecked -> ChipState.OK to "you checked it"
            f.deviceIdConfidence >= WizardFlow.Confidence.DEVICE_ID_MIN -> ChipState.OK to ""
            else -> ChipState.CHECK to "check this ID — tap to fix it"
        }
        // Fix is offered only for a read ID; find only when the chip is missing.
        return SummaryChip(
            ChipKey.DEVICE, "Vehicle ID", state,
            if (!ready && unreadable) "Not readable" else value,
            pct = if (ready && !f.idChecked) pct(f.deviceIdConfidence) else null,
            note = note, step = WizardStep.OPERATOR, photo = f.idPhoto,
            find = state == ChipState.MISSING, fix = ready, checking = checking)
    }

    fun problems(f: WizardFacts): SummaryChip {
        val none = f.reasonCount == 0
        // With reasons present but none from the model and none chosen, the chip asks for a check.
        val (state, note) = when {
            none -> ChipState.MISSING to "no problem found — pick one"
            f.problemsChosen -> ChipState.OK to "you chose it"
            f.aiReasonCount > 0 -> ChipState.OK to ""
            else -> ChipState.CHECK to "check"
        }
        return SummaryChip(
            ChipKey.PROBLEMS, "Problem shown", state, f.problemsText,
            pct = if (f.reasonCount > 0 && !f.problemsChosen) pct(f.problemConfidence) else null,
            note = note, step = WizardStep.PROBLEMS, photo = f.problemPhoto)
    }
}
