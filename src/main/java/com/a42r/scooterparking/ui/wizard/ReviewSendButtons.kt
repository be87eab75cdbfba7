/*
 * Shows the first review issue as an error line and puts the Back slot beside the Send button. The
 * issues come from WizardFlow.reviewIssues(facts), the same source ReviewStep uses. Send is
 * enabled only when that list is empty and state.sending is false. While sending, the button shows
 * a spinner in place of its label.
 */
package com.a42r.scooterparking.ui.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.a42r.scooterparking.ui.ReportViewModel

/**
 * The review step's bottom bar: the first thing still blocking, and Back ([backBtn]) beside Send,
 * which waits until nothing blocks.
 */
@Composable
fun ReviewSendButtons(
    state: ReportViewModel.UiState,
    facts: WizardFacts,
    onSend: () -> Unit,
    backBtn: @Composable RowScope.() -> Unit,
) {
    // This is recomputed on every recomposition, so the message and the button state follow facts
    // as they change.
    val issues = WizardFlow.reviewIssues(facts)
    // Only the first issue is shown; the polite live region lets screen readers announce it when
    // it changes.
    issues.firstOrNull()?.let {
        Text(
            it.message,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
    }
    // Top alignment keeps both buttons level when one of them grows taller.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        backBtn()
        // weight(2f) shares the row's width with a back button that also uses a weight.
        Button(
            onClick = onSend,
            enabled = issues.isEmpty() && !state.sending,
            modifier = Modifier.weight(2f).heightIn(min = 56.dp),
        ) {
            // While state.sending is true the button is also disabled, so a second tap cannot send
            // again.
            if (state.sending) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
                Text("Sending…")
            } else {
                Text(sendLabel(state))
            }
        }
    }
}
