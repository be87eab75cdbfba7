package com.a42r.scooterparking.ui.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.a42r.scooterparking.ui.ReportViewModel

/** Analyse and Manual buttons, plus the AI-status explanation dialog behind a tap-for-why icon. */
@Composable
private fun AnalyseOrManual(model: ReportViewModel, facts: WizardFacts, busy: Boolean, onAnalyse: () -> Unit, onManual: () -> Unit) {
    // Dialog visibility uses plain remember, so it resets when the composition is recreated, such
    // as on rotation.
    var explain by remember { mutableStateOf(false) }
    val reason = facts.aiUnavailableReason
    // Manual needs at least one candidate or photo; it is enough for either count to be above
    // zero.
    val manualEnabled = maxOf(facts.candidateCount, facts.photoCount) > 0
    if (reason != null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "AI analysis isn't available",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f),
            )
            // Trailing help icon; tapping it opens the explanation dialog.
            IconButton(onClick = { explain = true }) {
                // This description is what screen readers announce for the icon-only button.
                Icon(Icons.AutoMirrored.Filled.HelpOutline, contentDescription = "Why AI analysis isn't available")
            }
        }
    } else if (!manualEnabled) {
        // This hint shows only while AI is available and there is nothing to analyse.
        Text(
            "Add photos to analyse them with AI — or choose Manual report.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.semantics(mergeDescendants = false) { },
        )
    }
    // This repeats the check above so the header and the buttons always describe the same AI
    // state.
    if (reason != null) {
        // Only Manual remains while AI is unavailable.
        Button(
            onClick = onManual, enabled = !busy && manualEnabled,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        ) {
            Text("Manual report / Add comment")
        }
    } else {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons share the row equally, with a 56dp minimum height and 12dp horizontal padding.
            OutlinedButton(
                onClick = onManual, enabled = !busy,
                modifier = Modifier.weight(1f).heightIn(min = 56.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
            ) {
                Text("Manual report / Add comment")
            }
            // canAnalyse decides whether the button is enabled; the label follows analyseButton.
            val analyseEnabled = WizardFlow.canAnalyse(facts)
            Button(
                onClick = onAnalyse, enabled = analyseEnabled,
                modifier = Modifier.weight(1f).heightIn(min = 56.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
            ) {
                // The sparkle icon appears only in the ANALYSE state. Other states show the label
                // alone.
                if (WizardFlow.analyseButton(facts) == AnalyseButton.ANALYSE) {
                    Icon(Icons.Filled.AutoAwesome, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                }
                // The label is kept on one line so it can't wrap inside a half-width button.
                Text(WizardFlow.analyseButton(facts).label, softWrap = false, maxLines = 1)
            }
        }
    }
    // Both flags are checked so the dialog never shows without a reason. If reason turns null,
    // explain stays true and the dialog returns when a reason appears again.
    if (explain && reason != null) {
        // The second button is left out only when AI is ready and the key isn't disabled.
        val retry: (@Composable () -> Unit)? = if (model.aiReady() && model.state.value.keyDisabled == null) null else {
            { TextButton(onClick = { model.retryAi(); explain = false }) { Text("Retry") } }
        }
        // Passing a null retry removes the dismiss slot, leaving Close as the only action.
        AlertDialog(
            onDismissRequest = { explain = false },
            confirmButton = { TextButton(onClick = { explain = false }) { Text("Close") } },
            dismissButton = retry,
            title = { Text("Why AI analysis isn't available") },
            text = { Text(reason) },
        )
    }
}
