/*
 * The label for the save-for-later button. It reads a UiState snapshot fixed at construction and
 * shows "Saving…" while savingDraft is true.
 */
package com.a42r.scooterparking.ui.wizard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.a42r.scooterparking.ui.ReportViewModel

internal class SaveForLaterLabel(
    private val state: ReportViewModel.UiState,
) {
    @Composable
    operator fun invoke(scope: RowScope) =
        Text(if (state.savingDraft) "Saving…" else "Save for later")
}
