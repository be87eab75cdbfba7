package com.a42r.scooterparking.ui.wizard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.a42r.scooterparking.ui.DuplicateMatch
import com.a42r.scooterparking.ui.ReportViewModel
import java.io.File

// Small state read and write helpers used by the report wizard screen and its analyse-or-manual step.

private fun analyseOrManualValue(state: MutableState<Boolean>): Boolean = state.value
internal fun analyseOrManualSetValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reading value from a composable subscribes that composition, so it recomposes whenever the view
 * model publishes a new UiState.
 */
internal fun reportWizardUiState(state: State<ReportViewModel.UiState>): ReportViewModel.UiState =
        state.value

private fun setReportWizardText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Null is allowed and empties the state; compositions that read it recompose after the write.
 */
internal fun setReportWizardFile(state: MutableState<File?>, value: File?) {
    state.value = value
}

private fun setReportWizardDuplicates(
        state: MutableState<List<DuplicateMatch>>,
        value: List<DuplicateMatch>
) {
    state.value = value
}
