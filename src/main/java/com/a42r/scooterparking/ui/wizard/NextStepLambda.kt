/*
 * Bundles the current step, wizard facts, view model, UI state holder and return-to-review flag
 * into a no-argument action that passes them all to next.
 */
package com.a42r.scooterparking.ui.wizard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.a42r.scooterparking.ui.ReportViewModel

internal class NextStepLambda(
    private val step: WizardStep,
    private val facts: WizardFacts,
    private val vm: ReportViewModel,
    private val state: State<ReportViewModel.UiState>,
    private val returnToReview: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = next(step, facts, vm, state, returnToReview)
}
