/*
 * Close icon button for the top bar whose click passes the view model and the UI state holder to
 * reportWizardScreenExit.
 */
package com.a42r.scooterparking.ui.wizard

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.a42r.scooterparking.ui.ReportViewModel

/**
 * Top-bar button that leaves the wizard.
 */
internal class ReportWizardExitButton(
    private val state: State<ReportViewModel.UiState>,
    private val vm: ReportViewModel,
) {
    @Composable
    operator fun invoke() {
        // The State holder is passed rather than its current value, so the click lambda captures
        // no snapshot taken at composition time.
        IconButton(
            onClick = { reportWizardScreenExit(vm, state) },
            content = { Icon(Icons.Filled.Close, contentDescription = "Close") },
        )
    }
}
