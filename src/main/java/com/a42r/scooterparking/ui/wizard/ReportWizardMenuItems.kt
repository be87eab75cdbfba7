/*
 * Adds two entries to a dropdown menu column: one turns the view model's wizard mode off and the
 * other calls openReportList. Each click sets menuState to false before calling the view model, so
 * the menu flag is cleared whichever entry is chosen.
 */
package com.a42r.scooterparking.ui.wizard

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.a42r.scooterparking.R
import com.a42r.scooterparking.ui.ReportViewModel

internal class ReportWizardMenuItems(
    private val vm: ReportViewModel,
    private val menuState: MutableState<Boolean>,
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called inside a column scope such as
     * a DropdownMenu's content.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        DropdownMenuItem(
            text = { Text(text = stringResource(R.string.wizard_action_classic_mode)) },
            onClick = {
                menuState.value = false
                // Switch back to the classic report form.
                vm.setWizardMode(false)
            },
        )
        DropdownMenuItem(
            text = { Text(text = "My reports") },
            onClick = {
                menuState.value = false
                vm.openReportList()
            },
        )
    }
}
