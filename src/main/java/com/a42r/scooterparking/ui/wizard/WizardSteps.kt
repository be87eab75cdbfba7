package com.a42r.scooterparking.ui.wizard

/** The wizard's fixed step order and the top bar's step title. */
object WizardSteps {

    /** The top bar's title for a step: its name, where it stands, and the links around it. */
    data class StepTitle(val title: String, val position: Int, val total: Int)

    /**
     * [title] at [position] of [total]; a link before it ([linkStart]) or after it ([linkEnd]) is
     * marked with an arrow on that side.
     */
    fun hrefTitle(position: Int, total: Int, title: String, linkStart: Boolean, linkEnd: Boolean): StepTitle =
        StepTitle((if (linkStart) "‹ " else "") + title + (if (linkEnd) " ›" else ""), position, total)

    /**
     * The step after [step] in the fixed order: a manual report has no AI check, and only an
     * off-port report goes through PROBLEMS. REVIEW is the last step and stays.
     */
    fun next(step: WizardStep, offPort: Boolean, manual: Boolean): WizardStep =
        WizardStep.entries.drop(step.ordinal + 1).firstOrNull {
            /**
             * ANALYSE is skipped for a manual report, and PROBLEMS unless the report is off-port.
             * When nothing later passes, REVIEW is returned, so next(REVIEW) is REVIEW.
             */
            !(manual && it == WizardStep.ANALYSE) && (offPort || it != WizardStep.PROBLEMS)
        } ?: WizardStep.REVIEW
}
