package com.a42r.scooterparking.ui.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.a42r.scooterparking.ui.ReportViewModel

// Bottom bar of the report wizard; picks which action buttons fit the current step.
@Composable
private fun WizardBottomBar(
    vm: ReportViewModel,
    state: ReportViewModel.UiState,
    step: WizardStep,
    facts: WizardFacts,
    canGoBack: Boolean,
    returnToReview: Boolean,
    onBack: () -> Unit,
    onNext: () -> Unit,
    onSaveForLater: () -> Unit,
    onAnalyse: () -> Unit,
    onManual: () -> Unit,
    onSummaryAction: (SummaryAction) -> Unit,
    onSend: () -> Unit,
) {
    Surface(tonalElevation = 3.dp, shadowElevation = 3.dp) {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // RowScope receiver lets the button use weight(1f) inside any Row, including the one
            // built by ReviewSendButtons. Against Next's weight(2f), Back takes one third of the
            // row.
            val backBtn: @Composable RowScope.() -> Unit = {
                OutlinedButton(
                    onClick = onBack, enabled = canGoBack,
                    modifier = Modifier.weight(1f).heightIn(min = 56.dp),
                ) { Text("Back") }
            }
            // return@Column leaves only the Column lambda, so none of the later bars are drawn on
            // this step.
            if (step == WizardStep.REVIEW) {
                ReviewSendButtons(state, facts, onSend, backBtn)
                return@Column
            }
            if (step == WizardStep.ANALYSE && WizardFlow.showSummary(facts)) {
                val actions = WizardFlow.summaryActions(facts)
                SummaryButtons(state, actions, onSummaryAction)
                return@Column
            }
            // The CHOICE bar replaces Back/Next entirely, so no blocker text is shown on this
            // path.
            if (step == WizardStep.PHOTOS && WizardFlow.photosBar(facts) == PhotosBar.CHOICE) {
                if (WizardFlow.offerSaveForLater(facts)) {
                    OutlinedButton(
                        onClick = onSaveForLater, enabled = !state.savingDraft,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    ) {
                        if (state.savingDraft) {
                            CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                        } else {
                            Icon(Icons.Outlined.Bookmark, null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(6.dp))
                            Text("Save for later")
                        }
                    }
                }
                AnalyseOrManual(vm, facts, state.dupChecking, onAnalyse, onManual)
                return@Column
            }
            // Only the first blocker is shown. The polite live region lets screen readers announce
            // it when it changes without interrupting.
            val blockers = WizardFlow.blockers(step, facts)
            blockers.firstOrNull()?.let { reason ->
                Text(
                    reason,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
            // This path shows a text-only label, unlike the icon version in the CHOICE bar.
            if (step == WizardStep.PHOTOS && WizardFlow.offerSaveForLater(facts)) {
                OutlinedButton(
                    onClick = onSaveForLater, enabled = !state.savingDraft,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                ) {
                    // The button is disabled while savingDraft is true, so a second tap can't
                    // start another save. The spinner replaces the label meanwhile.
                    if (state.savingDraft) {
                        CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                    } else {
                        Text("Save draft & finish later")
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                backBtn()
                val nextLabel = when {
                    // The when picks the first match, so the re-check label wins over "Back to
                    // review" on PHOTOS.
                    step == WizardStep.PHOTOS && WizardFlow.photosNext(facts) == PhotosNext.REANALYSE -> "Re-check with AI"
                    // Offered only with no blockers and never on PHOTOS. Otherwise the button
                    // stays "Next".
                    returnToReview && step != WizardStep.PHOTOS && blockers.isEmpty() -> "Back to review"
                    else -> "Next"
                }
                // Next is enabled only when the step has no blockers.
                Button(
                    onClick = onNext,
                    enabled = blockers.isEmpty(),
                    modifier = Modifier.weight(2f).heightIn(min = 56.dp),
                ) { Text(nextLabel) }
            }
        }
    }
}
