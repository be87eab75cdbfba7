package com.a42r.scooterparking.ui.wizard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.a42r.scooterparking.ui.ReportViewModel

/** The wizard's top-bar title: the step's name over "Step x of y". */
@Composable
fun ReportTopBarTitle(vm: ReportViewModel, stepTitle: WizardSteps.StepTitle) {
    val state = vm.state.collectAsState()
    val content = remember(stepTitle, state) { ReportWizardStepContent(stepTitle.title, stepTitle.position, stepTitle.total, state) }
    content()
}
