/*
 * A function object that jumps the wizard to a chosen step by way of goTo.
 */
package com.a42r.scooterparking.ui.wizard

import androidx.compose.runtime.MutableState
import com.a42r.scooterparking.ui.ReportViewModel

internal class GoToStepLambda(
    private val returnToReview: MutableState<Boolean>,
    private val vm: ReportViewModel,
) : (WizardStep) -> Unit {
    override fun invoke(s: WizardStep) {
        // Clearing the flag first means goTo always sees it as false.
        setReportWizardFlag(returnToReview, false)
        goTo(vm, returnToReview, s)
    }
}
