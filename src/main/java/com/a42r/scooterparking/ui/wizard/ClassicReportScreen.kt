package com.a42r.scooterparking.ui.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.a42r.scooterparking.domain.PhotoSelection
import com.a42r.scooterparking.ui.AnalyzingScreen
import com.a42r.scooterparking.ui.IdFixMode
import com.a42r.scooterparking.ui.ReportSendDialogs
import com.a42r.scooterparking.ui.ReportViewModel
import com.a42r.scooterparking.ui.ReportViewModel.Screen
import com.a42r.scooterparking.ui.rememberReportSender
import java.io.File

/**
 * The classic one-page form (wizard mode off): the capture, analysing and confirm screens built
 * from the wizard's step composables, each step a section of the one page.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClassicReportScreen(vm: ReportViewModel) {
    val state by vm.state.collectAsState()
    val ai = state.wizardAi && vm.aiReady(state)
    // Only the first PhotoSelection.MAX_CANDIDATES photos are weighed when finding why AI is
    // unavailable.
    val facts = WizardFacts.of(state, ai, aiReason = vm.aiUnavailableReason(state, state.photoFiles.take(PhotoSelection.MAX_CANDIDATES).map { it.absolutePath }))
    val adders = rememberPhotoAdders(vm)
    val saveForLater = rememberSaveForLater(vm)
    val sender = rememberReportSender(vm)
    // Kept as a MutableState so SetFixIdLambda can set it from inside the steps; a non-null photo
    // opens IdFixMode below.
    val fixIdState = remember { mutableStateOf<File?>(null) }
    var fixId by fixIdState
    // The system camera or the gallery; the form has no in-app camera.
    val onOpen: (PhotoSource) -> Unit = { source ->
        vm.notePhotoSource(source)
        if (source == PhotoSource.CAMERA) adders.camera() else adders.gallery()
    }
    // Remembered, so recomposition reuses the same handler for a given vm and adders.
    val onReplace = remember(vm, adders) { ReplacePhotoLambda(vm, adders) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Report a scooter") },
                actions = { TextButton(onClick = { vm.setWizardMode(true) }) { Text("Step by step") } },
            )
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            when (state.screen) {
                Screen.Capture -> {
                    Box(Modifier.weight(1f)) { PhotosStep(vm, state, ai, onOpen, onReplace) }
                    Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        OutlinedButton(onClick = { vm.chooseManual() }, modifier = Modifier.weight(1f).heightIn(min = 56.dp)) {
                            Text("By hand")
                        }
                        Button(
                            onClick = { vm.chooseAnalyse() }, enabled = WizardFlow.canAnalyse(facts),
                            modifier = Modifier.weight(1f).heightIn(min = 56.dp),
                        ) { Text(WizardFlow.analyseButton(facts).short) }
                    }
                }
                Screen.Analyzing -> AnalyzingScreen(vm)
                else -> {
                    Column(
                        Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // SummaryStepContent returns a ColumnScope block, which runs here inside
                        // the card.
                        OutlinedCard { SummaryStepContent(vm, state, onOpen, onReplace, SetFixIdLambda(fixIdState), facts)(this) }
                        // Each step scrolls inside its own section of the page.
                        for (step in listOf(WizardStep.LOCATION, WizardStep.OPERATOR, WizardStep.PROBLEMS, WizardStep.REVIEW)) {
                            Text(step.title, style = MaterialTheme.typography.titleMedium)
                            // The page itself scrolls, so each step gets a height cap rather than
                            // the column's unbounded height.
                            Box(Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
                                when (step) {
                                    WizardStep.LOCATION -> LocationStep(vm, state)
                                    // All steps are on one page, so there is no step to move to.
                                    WizardStep.OPERATOR -> OperatorStep(vm, state, onStep = {}, onPickId = SetFixIdLambda(fixIdState))
                                    WizardStep.PROBLEMS -> ProblemsStep(vm, state)
                                    else -> ReviewStep(vm, state, facts, onStep = { vm.setWizardStep(it) })
                                }
                            }
                        }
                    }
                    Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Disabled while a save is running, in line with the guard in
                        // saveLaterDraft.
                        OutlinedButton(onClick = saveForLater, enabled = !state.savingDraft, modifier = Modifier.weight(1f).heightIn(min = 56.dp)) {
                            // The label is rebuilt only when the state changes.
                            remember(state) { SaveForLaterLabel(state) }(this)
                        }
                        // The choices are remembered before sending, even if the send is then
                        // blocked.
                        Button(onClick = { vm.rememberWizardChoices(); sender.send() }, enabled = !state.sending,
                            modifier = Modifier.weight(1f).heightIn(min = 56.dp)) { Text(sendLabel(state)) }
                    }
                }
            }
        }
    }
    // Placed outside the Scaffold, so the send dialogs show on every screen.
    ReportSendDialogs(vm, sender)
    // Going back both closes the overlay and clears the ID fix in the view model.
    fixId?.let { photo ->
        IdFixMode(
            vm, state, photo,
            unavailableReason = { p -> vm.aiUnavailableReason(state, listOf(p.absolutePath)) },
            onBack = { fixId = null; vm.clearIdFix() },
        )
    }
}
