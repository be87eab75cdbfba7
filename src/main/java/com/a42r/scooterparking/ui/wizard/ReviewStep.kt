/*
 * Presents the report for a final check before sending. It lists the blocking issues from
 * WizardFlow.reviewIssues, each with Fix and, where possible, Switch off. Below that, each
 * ReviewRow summarises one part of the report, and its Change button returns to the step that sets
 * it through onStep. Recipients are grouped with IncidentSplitter.groups over all devices, one
 * line per operator group.
 */
package com.a42r.scooterparking.ui.wizard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.a42r.scooterparking.domain.IncidentSplitter
import com.a42r.scooterparking.ui.ReportViewModel
import com.a42r.scooterparking.ui.brandFor
import com.a42r.scooterparking.ui.reviewRecipient
import com.a42r.scooterparking.ui.setDeviceIncluded
import java.util.Locale

/**
 * The last look before sending: what still blocks it, each with the step that fixes it, then who
 * gets the report, where, what and which problems. "Change" goes to the step ([onStep]).
 */
@Composable
fun ReviewStep(
    vm: ReportViewModel,
    state: ReportViewModel.UiState,
    facts: WizardFacts,
    onStep: (WizardStep) -> Unit,
) {
    // This is the same list the bottom bar uses, so the list here and the state of the Send button
    // always agree.
    val issues = WizardFlow.reviewIssues(facts)
    StepColumn {
        if (issues.isEmpty()) {
            Text("Ready to send", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
        } else {
            Text("Before you can send", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.error)
            // Each issue carries the step that resolves it; Fix passes that step to onStep.
            for (issue in issues) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        issue.message,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f),
                    )
                    // Switching the device off resolves its issue as well.
                    issue.switchOffDevice?.let { i ->
                        TextButton(onClick = { vm.setDeviceIncluded(i, false) }) { Text("Switch off") }
                    }
                    TextButton(onClick = { onStep(issue.step) }) { Text("Fix") }
                }
            }
        }

        // One e-mail per operator, as the send splits the devices.
        val to = IncidentSplitter.groups(facts.allDevices).joinToString("\n") { g ->
            val mail = vm.brandFor(g.operator, g.otherOperator, g.otherOperatorEmail)?.supportEmail.orEmpty()
            // A blank operator is checked first, so it shows "Operator not chosen" even if an
            // e-mail is known. Otherwise a mail containing '@' counts as an address; an empty one
            // gives "(e-mail missing)". With no groups, the joined text is empty and ifBlank turns
            // it into "No device switched on".
            when {
                g.operator.isBlank() -> "Operator not chosen"
                mail.contains('@') -> "${g.operator} <$mail>"
                else -> "${g.operator} (e-mail missing)"
            }
        }.ifBlank { "No device switched on" }
        // When reviewRecipient is set, it is added on its own line and marked as a test copy.
        ReviewRow("To", to + if (reviewRecipient.isNotBlank()) "\n+ $reviewRecipient (testing)" else "") {
            onStep(WizardStep.OPERATOR)
        }
        // The fix is read into a local value once, so the null check and the format see the same
        // value.
        val fix = state.fix
        ReviewRow(
            "Place",
            state.place.line().ifBlank { fix?.let { "%.5f, %.5f".format(Locale.US, it.lat, it.lng) } ?: "Not set" },
        ) { onStep(WizardStep.LOCATION) }
        ReviewRow(
            "Vehicle",
            if (facts.multiDevice) {
                facts.includedDevices.joinToString("\n") { d ->
                    "${d.operator.ifBlank { "Operator not chosen" }} · ${d.deviceId.ifBlank { "ID not readable" }}"
                } + if (state.moreDevices > 0) "\n+${state.moreDevices} more at the spot" else ""
            } else {
                "${state.brandText.ifBlank { "Operator not chosen" }} · " +
                    state.deviceId.ifBlank { if (facts.idUnreadable) "ID not readable" else "ID not entered" }
            },
        ) { onStep(WizardStep.OPERATOR) }
        // Both problems and notes are edited on the PROBLEMS step, so both rows lead back there.
        ReviewRow("Problems", facts.problemsText.ifBlank { "None picked" }) { onStep(WizardStep.PROBLEMS) }
        // The notes row appears only when notes were written.
        if (state.notes.isNotBlank()) ReviewRow("Notes", state.notes) { onStep(WizardStep.PROBLEMS) }
        ReviewRow("Photos", "${facts.photoCount} included") { onStep(WizardStep.PHOTOS) }
    }
}

/** One fact of the review with the way back to the step that sets it. */
@Composable
private fun ReviewRow(label: String, value: String, onChange: () -> Unit) {
    // The label column takes all the spare width, which keeps Change at the right edge while long
    // values wrap.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(value, style = MaterialTheme.typography.bodyLarge)
        }
        TextButton(onClick = onChange) { Text("Change") }
    }
}
