package com.a42r.scooterparking.ui.wizard

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.a42r.scooterparking.ui.ReportViewModel
import com.a42r.scooterparking.ui.sendLabel

// Renders the summary page's action buttons top-to-bottom, one per entry in [actions].
// Send and save-as-draft are disabled while any background work is running.
@Composable
private fun SummaryButtons(
    state: ReportViewModel.UiState,
    actions: List<SummaryAction>,
    onAction: (SummaryAction) -> Unit,
) {
    // Send and save-draft are blocked by any of these four flags, not just their own, so at most
    // one of those two jobs can start while other work runs.
    val anyBusy = state.sending || state.savingDraft || state.reanalyzing || state.idPassPending
    val buttonModifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
    // Buttons follow the order of [actions], and a repeated entry renders a second button.
    for (action in actions) {
        when (action) {
            SummaryAction.SUBMIT ->
                Button(
                    onClick = { onAction(action) },
                    modifier = buttonModifier,
                    enabled = !anyBusy,
                ) {
                    // The spinner appears only for an actual send; when another flag is busy, the
                    // button stays disabled but keeps its normal label.
                    if (state.sending) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(10.dp))
                        Text("Sending…")
                    } else {
                        Text(sendLabel(state))
                    }
                }

            // Blocked only by a draft save, so this stays usable during sending, re-analysis or a
            // pending ID pass.
            SummaryAction.CHECK_DETAILS ->
                Button(
                    onClick = { onAction(action) },
                    modifier = buttonModifier,
                    enabled = !state.savingDraft,
                ) { Text("Check details") }

            // Blocked only while sending.
            SummaryAction.ADJUST ->
                OutlinedButton(
                    onClick = { onAction(action) },
                    modifier = buttonModifier,
                    enabled = !state.sending,
                ) { Text("Adjust details") }

            SummaryAction.SAVE_DRAFT ->
                OutlinedButton(
                    onClick = { onAction(action) },
                    modifier = buttonModifier,
                    enabled = !anyBusy,
                ) {
                    // The spinner appears only for a draft save, not for the other busy flags.
                    if (state.savingDraft) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(10.dp))
                        Text("Saving…")
                    } else {
                        Text("Save as draft for later")
                    }
                }
        }
    }
}

/** Label for the send button, depending on the configured e-mail method. */
fun sendLabel(state: ReportViewModel.UiState): String {
    return sendLabel(state.emailMethod)
}
