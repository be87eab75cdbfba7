/*
 * Callback that sets the shared menuState flag to false; ReportWizardMenuOpen sets it back to
 * true.
 */
package com.a42r.scooterparking.ui.wizard

import androidx.compose.runtime.MutableState

internal class ReportWizardMenuClose(
    private val menuState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuState.value = false
    }
}
