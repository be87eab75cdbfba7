/*
 * Lists the problems ticked in state.violations, opens a dialog to change them, and holds the
 * operator notes field and the contact-sharing switch. Every edit goes to the view model through
 * toggleViolation, setNotes or setShareContact, and the step redraws from the new UiState it is
 * given. The only local state is reasonsOpen, which decides whether the dialog is shown.
 */
package com.a42r.scooterparking.ui.wizard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.a42r.scooterparking.data.ViolationType
import com.a42r.scooterparking.ui.DismissReasonAction
import com.a42r.scooterparking.ui.ReasonCheckbox
import com.a42r.scooterparking.ui.ReportViewModel
import com.a42r.scooterparking.ui.SwitchRow
import com.a42r.scooterparking.ui.ToggleReasonAction
import com.a42r.scooterparking.ui.setNotes
import com.a42r.scooterparking.ui.setShareContact
import com.a42r.scooterparking.ui.toggleViolation
import com.a42r.scooterparking.ui.violationLabel

/**
 * What is wrong with the parking: the ticked problems, changed in the reason dialog, notes for
 * the operator, and whether the reporter's details (Personal settings) go with the report.
 */
@Composable
fun ProblemsStep(vm: ReportViewModel, state: ReportViewModel.UiState) {
    // remember keeps the flag across recompositions, but it starts as false again whenever the
    // step re-enters composition, so the dialog never reopens by itself.
    val reasonsOpen = remember { mutableStateOf(false) }
    // Sorting by enum ordinal keeps the list in declaration order, whatever order the problems
    // were ticked in: if the third type was ticked before the first, the first still comes first.
    val picked = state.violations.sortedBy { it.ordinal }

    StepColumn {
        Text("What's wrong here?", style = MaterialTheme.typography.titleMedium)
        // With nothing ticked, a hint stands in for the list so the heading is not left bare.
        if (picked.isEmpty()) {
            Text(
                "No problem picked yet.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        picked.forEach { Text("• ${violationLabel(it)}", style = MaterialTheme.typography.bodyLarge) }
        // The 48.dp minimum height keeps the button a comfortable touch target; its label changes
        // once at least one problem is ticked.
        OutlinedButton(
            onClick = { reasonsOpen.value = true },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        ) { Text(if (picked.isEmpty()) "Pick the problems" else "Change the problems") }
        // The field shows state.notes, so each keystroke makes the round trip through vm.setNotes
        // before it appears.
        OutlinedTextField(
            value = state.notes,
            onValueChange = { vm.setNotes(it) },
            label = { Text("Notes for the operator (optional)") },
            modifier = Modifier.fillMaxWidth(),
            minLines = 3,
        )
        // The switch shows state.shareContact and writes each change back through setShareContact.
        SwitchRow("Share my contact details", state.shareContact) { vm.setShareContact(it) }
    }

    // The dialog lies outside StepColumn, so it overlays the whole step.
    if (reasonsOpen.value) {
        // One lambda serves every row; each row pairs it with its own type in ToggleReasonAction.
        val toggle: (ViolationType) -> Unit = { vm.toggleViolation(it) }
        AlertDialog(
            onDismissRequest = DismissReasonAction(reasonsOpen),
            title = { Text("Problems") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // The entries come in the same declaration order used for the sorted list, so
                    // the dialog and the summary agree.
                    for (type in ViolationType.entries) {
                        // The whole row toggles; the checkbox only shows the state.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .clickable(onClick = ToggleReasonAction(toggle, type)),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The checkbox is built from the whole current set and this row's type
                            // and then invoked; the dialog reads state.violations, so a toggle
                            // redraws it.
                            ReasonCheckbox(state.violations, type)()
                            Spacer(Modifier.width(8.dp))
                            Text(violationLabel(type), style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = DismissReasonAction(reasonsOpen)) { Text("Done") } },
        )
    }
}
