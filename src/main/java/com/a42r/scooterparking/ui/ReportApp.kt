package com.a42r.scooterparking.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.a42r.scooterparking.ui.ReportViewModel.Screen
import com.a42r.scooterparking.ui.wizard.ReportWizardScreen

/** The root screen: shows what [ReportViewModel.UiState.screen] names. */
@Composable
fun ReportApp(vm: ReportViewModel) {
    val state by vm.state.collectAsState()
    Surface(Modifier.fillMaxSize()) {
        when (state.screen) {
            // System back does what each screen's own back arrow does.
            Screen.List -> { BackHandler { vm.goBack() }; ReportListScreen(vm) }
            Screen.Detail -> { BackHandler { vm.closeReport() }; ReportDetailScreen(vm) }
            Screen.Map -> { BackHandler { vm.backToList() }; ReportMapScreen(vm) }
            Screen.About -> { BackHandler { vm.goBack() }; AboutScreen(vm) }
            Screen.AiSettings -> { BackHandler { vm.goBack() }; AiSettingsScreen(vm) }
            Screen.Done -> DoneScreen(vm, state.doneMessage)
            Screen.Operators -> OperatorsScreen(vm)
            Screen.Capture, Screen.Analyzing, Screen.Confirm -> ReportWizardScreen(vm)
        }
    }
    AccountDialogsHost(vm)
}

/** After a send: what happened, and the way to the next report or the history. */
@Composable
private fun DoneScreen(vm: ReportViewModel, message: String) {
    BackHandler { vm.goHome() }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Report done", style = MaterialTheme.typography.headlineSmall)
        Text(message, style = MaterialTheme.typography.bodyLarge)
        Button(onClick = { vm.goHome() }) { Text("Report another scooter") }
        OutlinedButton(onClick = { vm.openReportList() }) { Text("My reports") }
    }
}
