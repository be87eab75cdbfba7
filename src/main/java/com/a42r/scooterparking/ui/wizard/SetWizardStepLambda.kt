/*
 * Moves the wizard to a step after setting the return-to-review flag, which is the reverse of
 * GoToStepLambda, since that one clears it.
 */
package com.a42r.scooterparking.ui.wizard

import androidx.compose.runtime.MutableState
import com.a42r.scooterparking.ui.ReportViewModel

internal class SetWizardStepLambda(
    private val vm: ReportViewModel,
    private val returnToReview: MutableState<Boolean>,
) : (WizardStep) -> Unit {
    override fun invoke(s: WizardStep) {
        // The flag is set before the view model changes step.
        setReportWizardFlag(returnToReview, true)
        vm.setWizardStep(s)
    }
}
