/*
 * Callback that sets the shared menuState flag to true; ReportWizardMenuClose and each menu item
 * reset it to false.
 */
package com.a42r.scooterparking.ui.wizard

import androidx.compose.runtime.MutableState

internal class ReportWizardMenuOpen(
    private val menuState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuState.value = true
    }
}
