/*
 * Renders the summary step of the report wizard: a padded column with the photo strip and, once
 * photos exist, either a re-analyse button or the reasons analysis is unavailable. The ViewModel,
 * a snapshot of its UI state and the wizard facts are fixed at construction. The open, replace and
 * fix-id callbacks pass straight through to the photo strip.
 */
package com.a42r.scooterparking.ui.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.a42r.scooterparking.ui.KeyDisabledBanner
import com.a42r.scooterparking.ui.ReportViewModel
import com.a42r.scooterparking.ui.dismissKeyDisabled

import java.io.File

/**
 * Implements the composable function type so an instance can be passed wherever column slot
 * content is expected; it lays out its own Column rather than using the given scope.
 */
internal class SummaryStepContent(
  private val vm: ReportViewModel,
  private val state: ReportViewModel.UiState,
  private val onOpen: (PhotoSource) -> Unit,
  private val onReplace: (File, PhotoSource) -> Unit,
  private val onFixId: (File) -> Unit,
  private val facts: WizardFacts,
) : @Composable (ColumnScope) -> Unit {
  @Composable
  override fun invoke(column: ColumnScope) {
    Column(
      Modifier.padding(12.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      WizardPhotoStrip(vm, state, onOpen, onReplace, onFixId)
      // Until photos are added, the step shows only the strip.
      if (facts.photosAdded) {
        if (WizardFlow.offerRecheck(facts)) {
          // A re-check is available: offer it, disabled while one is running.
          Button(
            onClick = { vm.reanalyze() },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = !state.reanalyzing,
          ) {
            Text("Re-analyse")
          }
        } else {
          // No re-check: offer the recovery action and state the reason.
          if (state.hasAiKey) state.keyDisabled?.let { KeyDisabledBanner(it.problem, { vm.dismissKeyDisabled() }) }
          // Factual note, no action.
          facts.aiUnavailableReason?.let {
            // This can appear together with the key banner above, since the two checks are
            // independent.
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
          }
        }
      }
    }
  }
}
