/*
 * Top-bar title block that stacks a one-line title over a progress line. Its Column merges both
 * texts into one accessibility node, and the progress line reads the draft id from the observed UI
 * state.
 */
package com.a42r.scooterparking.ui.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.a42r.scooterparking.ui.ReportViewModel

/**
 * Title and step progress shown in the wizard's top bar.
 */
internal class ReportWizardStepContent(
    private val title: String,
    private val position: Int,
    private val total: Int,
    private val state: State<ReportViewModel.UiState>,
) {
    @Composable
    operator fun invoke() {
        // Merge title and progress into a single TalkBack stop with one description.
        Column(
            modifier = Modifier.semantics(mergeDescendants = true) {
                // Example: position 2, total 5 and title Photo give "Step 2 of 5: Photo"; the
                // draft prefix is not part of this description.
                contentDescription = "Step $position of $total: $title"
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                modifier = Modifier.semantics { heading() },
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Reading state.value here recomposes this text when the UI state changes; a non-null
            // draftReportId adds the prefix, e.g. "Finishing a draft · Step 3 of 4".
            Text(
                text = (if (state.value.draftReportId != null) "Finishing a draft \u00b7 " else "") + "Step " + position + " of " + total,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
