package com.a42r.scooterparking.ui.wizard

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.a42r.scooterparking.ui.CaptureChoice
import com.a42r.scooterparking.ui.CaptureScreen
import com.a42r.scooterparking.ui.DuplicateDialog
import com.a42r.scooterparking.ui.DuplicateMatch
import com.a42r.scooterparking.ui.IdFixMode
import com.a42r.scooterparking.ui.ReportSendDialogs
import com.a42r.scooterparking.ui.ReportViewModel
import com.a42r.scooterparking.ui.ReportViewModel.Screen
import com.a42r.scooterparking.ui.rememberReportSender
import java.io.File
import kotlinx.coroutines.launch

// Screens that belong to the report wizard.
val WIZARD_SCREENS: Set<ReportViewModel.Screen> = setOf(Screen.Capture, Screen.Analyzing, Screen.Confirm)

@Composable
fun ReportWizardScreen(vm: ReportViewModel) {
    val state by vm.state.collectAsState()
    // AI is used only when the wizard has it switched on and the view model reports it ready.
    val ai = state.wizardAi && vm.aiReady(state)
    // Only the first 12 photo paths are passed to the availability check.
    val unavailable = vm.aiUnavailableReason(state, state.photoFiles.take(12).map { it.absolutePath })
    val facts = WizardFacts.of(state, ai, unavailable = unavailable)
    // The stored step may not fit the current facts, so it is coerced here. The effect keyed on
    // step writes the coerced value back.
    val step = WizardFlow.coerce(state.wizardStep, facts)
    val (position, total) = WizardFlow.position(step, facts)
    // These are kept as MutableState objects, not only as delegated vars, so back() and openSource
    // can read and change them from outside this composable.
    val returnToReviewState = remember { mutableStateOf(false) }
    var returnToReview by returnToReviewState
    val cameraOpenState = remember { mutableStateOf(false) }
    var cameraOpen by cameraOpenState
    // The draft we already auto-opened the capture picker for. Saveable, so a recreated screen
    // does not re-open the picker for the same draft.
    var autoOpenedFor by rememberSaveable { mutableStateOf<String?>(null) }
    val sender = rememberReportSender(vm)
    val adders = rememberPhotoAdders(vm)
    val saveForLater = rememberSaveForLater(vm)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var fixId by remember { mutableStateOf<File?>(null) }
    var duplicates by remember { mutableStateOf<List<DuplicateMatch>>(emptyList()) }
    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted && vm.state.value.screen == Screen.Capture) {
            cameraOpen = true
        } else if (granted) {
            // Not on the capture screen any more: use the system camera instead.
            adders.camera()
        } else {
            vm.setTransientError("The camera is off for this app — add photos from the gallery, " +
                "or allow the camera in the phone's Settings.")
        }
    }

    LaunchedEffect(step) { if (state.wizardStep != step) vm.setWizardStep(step) }
    // Leaving the capture screen always closes the camera overlay, so it is not still open on
    // return.
    LaunchedEffect(state.screen) { if (state.screen != Screen.Capture) cameraOpen = false }

    // A report without a saved draft id refreshes its fix while on capture, or when it has none yet.
    LaunchedEffect(state.reportDirId) {
        // Keyed on reportDirId, so this runs once for each report directory, not on every
        // recomposition.
        if (state.draftReportId == null && (state.screen == Screen.Capture || state.fix == null)) {
            vm.refreshFix()
        }
    }

    // A pending camera request opens the camera once and marks this draft as auto-opened.
    LaunchedEffect(state.cameraRequest) {
        // autoOpenedFor is set before the request is consumed, so the photos-step effect below
        // sees this draft as handled and does not open a second picker.
        if (state.cameraRequest) {
            autoOpenedFor = state.reportDirId
            vm.consumeCameraRequest()
            openSource(vm, askCamera, adders, context, cameraOpenState, PhotoSource.CAMERA)
        }
    }

    // On the photos step of a draft not yet auto-opened, open the picker that WizardFlow.photoStart
    // chooses from the last used source and the photo count.
    LaunchedEffect(state.reportDirId, step) {
        val reportDirId = state.reportDirId
        // A pending camera request is left to the effect above. An empty id or a draft already
        // auto-opened opens nothing.
        if (state.cameraRequest || step != WizardStep.PHOTOS || facts.phase != ReportPhase.CAPTURE ||
            reportDirId.isEmpty() || autoOpenedFor == reportDirId) return@LaunchedEffect
        autoOpenedFor = reportDirId
        when (WizardFlow.photoStart(PhotoSource.fromStored(state.lastPhotoSource), state.photoFiles.size)) {
            PhotoStart.OPEN_CAMERA -> openSource(vm, askCamera, adders, context,
                cameraOpenState, PhotoSource.CAMERA)
            PhotoStart.OPEN_GALLERY -> openSource(vm, askCamera, adders, context,
                cameraOpenState, PhotoSource.GALLERY)
            else -> {}
        }
    }

    // On the operator step with no brand yet, prefill the last used operator.
    LaunchedEffect(step) {
        // This reads the live brand so a value typed since composition is not overwritten. The
        // prefill is not marked as selected.
        if (step == WizardStep.OPERATOR && vm.state.value.brandText.isBlank()) {
            vm.lastOperator()?.let { vm.setBrand(it, selected = false) }
        }
    }

    // While analysing, back stays enabled even when the step has no previous step, so system back
    // goes to back() instead of leaving the screen.
    val analysing = step == WizardStep.ANALYSE && facts.phase != ReportPhase.READY
    // The camera overlay replaces the whole wizard. The early return keeps the Scaffold out, and
    // back closes only the camera. Each choice closes the camera before it acts.
    if (cameraOpen && state.screen == Screen.Capture) {
        BackHandler { cameraOpen = false }
        CaptureScreen(
            vm,
            onPickFromGallery = { cameraOpen = false; openSource(vm, askCamera, adders, context, cameraOpenState, PhotoSource.GALLERY) },
            onSave = { saveForLater() },
            choice = CaptureChoice(
                unavailable = unavailable,
                onScan = { cameraOpen = false; vm.chooseAnalyse() },
                onManual = { cameraOpen = false; vm.chooseManual(); vm.setWizardStep(WizardStep.LOCATION) },
                onClose = { cameraOpen = false },
                canAnalyse = WizardFlow.canAnalyse(facts),
                analyseLabel = WizardFlow.analyseButton(facts).short,
            ),
        )
        return
    }

    // With nothing to go back to and no analysis running, the handler is disabled and system back
    // passes to the outer handler.
    BackHandler(enabled = analysing || WizardFlow.previous(step, facts) != null) {
        back(analysing, vm, step, facts, returnToReviewState)
    }

    val title = when {
        step == WizardStep.ANALYSE && WizardFlow.showSummary(facts) -> "Your report"
        else -> step.title
    }
    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = {
                        ReportTopBarTitle(
                            href = WizardSteps.hrefTitle(position, total, title, state.hrefStart.isNotEmpty(), state.hrefEnd.isNotEmpty()),
                        )
                    },
                    navigationIcon = {
                        val canExit = vm.draftsLocalOnly
                        if (canExit && state.drafts.isEmpty()) {
                            // Close shows only for local-only drafts when no drafts exist. A
                            // manual entry is cancelled, and anything else is reset for the next
                            // draft.
                            IconButton(
                                onClick = if (vm.state.value.manualEntry) { { vm.cancelManual() } }
                                else { { vm.resetForNextDraft(popList = true) } },
                            ) { Icon(Icons.Filled.Close, contentDescription = "Close") }
                        }
                    },
                    actions = {
                        if (!vm.draftsLocalOnly) IconButton(onClick = { vm.signOut() }) {
                            Icon(Icons.Filled.Logout, contentDescription = "Sign out")
                        }
                    },
                )
                LinearProgressIndicator(
                    progress = { if (total > 1) position / total.toFloat() else 0f },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                )
            }
        },
        bottomBar = {
            WizardBottomBar(
                vm, state, step, facts,
                inFlight = analysing || WizardFlow.previous(step, facts) != null,
                returnToReview = returnToReview,
                onBack = { back(analysing, vm, step, facts, returnToReviewState) },
                onNext = {
                    when (step) {
                        WizardStep.PHOTOS -> vm.chooseAnalyse()
                        // With the summary showing, Next goes on to LOCATION. When returning to
                        // review, or with no summary, it clears the flag and jumps to REVIEW.
                        WizardStep.ANALYSE -> if (WizardFlow.showSummary(facts) && !returnToReview) {
                            vm.setWizardStep(WizardStep.LOCATION)
                        } else {
                            returnToReview = false
                            vm.setWizardStep(WizardStep.REVIEW)
                        }
                        // An off-port report goes through PROBLEMS. Any other report goes straight
                        // to REVIEW.
                        WizardStep.OPERATOR -> vm.setWizardStep(
                            if (state.submitOffPort) WizardStep.PROBLEMS else WizardStep.REVIEW,
                        )
                        else -> vm.setWizardStep(
                            WizardSteps.next(step, offPort = state.submitOffPort, manual = state.manualEntry),
                        )
                    }
                },
                onSaveForLater = { saveForLater() },
                onOne = { vm.openReportList() },
                onTwo = {
                    when {
                        // A pending return to review takes precedence. After that the live step
                        // decides between starting blank and cancelling the analysis.
                        returnToReview -> {
                            returnToReview = false
                            vm.setWizardStep(WizardStep.REVIEW)
                        }
                        vm.state.value.wizardStep == WizardStep.PHOTOS -> vm.startBlank()
                        else -> vm.cancelAnalysis()
                    }
                },
                onThree = { dirId ->
                    returnToReview = false
                    if (dirId != null) scope.launch {
                        // A non-empty result shows the duplicate dialog. Sending then waits for
                        // the user's choice there.
                        val dups = sender.buildAndQueue(report(dirId, vm.state.value))
                        if (dups.isNotEmpty()) duplicates = dups
                    }
                },
                onFour = {
                    val dirId = vm.state.value.reportDirId
                    if (dirId != null) scope.launch {
                        // Unlike onThree, finding duplicates here also calls sender.recover for
                        // this draft before the dialog shows.
                        val dups = sender.buildAndQueue(report(dirId, vm.state.value))
                        if (dups.isNotEmpty()) {
                            duplicates = dups
                            sender.recover(dirId)
                        }
                    }
                },
            )
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            state.transientError?.let { message ->
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.secondaryContainer,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            message,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 8.dp),
                        )
                        TextButton(onClick = { vm.dismissTransientError() }) { Text("OK") }
                    }
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                when (step) {
                    WizardStep.PHOTOS -> PhotosStep(
                        vm, state, ai,
                        { source -> openSource(vm, askCamera, adders, context, cameraOpenState, source) },
                        { photo, source ->
                            vm.removePhoto(photo)
                            if (source == PhotoSource.CAMERA) adders.camera() else adders.gallery()
                        },
                    )
                    WizardStep.ANALYSE -> AnalyseStep(
                        vm, state, facts, adders,
                        { source -> openSource(vm, askCamera, adders, context, cameraOpenState, source) },
                        { photo, source ->
                            vm.removePhoto(photo)
                            if (source == PhotoSource.CAMERA) adders.camera() else adders.gallery()
                        },
                        onStep = { dest ->
                            if (returnToReview) {
                                returnToReview = false
                                vm.setWizardStep(WizardStep.REVIEW)
                            } else {
                                vm.setWizardStep(dest)
                            }
                        },
                        onFixId = { fixId = it },
                    )
                    WizardStep.LOCATION -> LocationStep(vm, state)
                    WizardStep.OPERATOR -> OperatorStep(
                        vm, state,
                        onStep = { vm.setWizardStep(WizardSteps.next(step, offPort = state.submitOffPort, manual = state.manualEntry)) },
                        onPickId = { fixId = it },
                    )
                    WizardStep.PROBLEMS -> ProblemsStep(vm, state)
                    // Editing from review sets returnToReview, so the next forward action in the
                    // edited step comes back to REVIEW. The lambda parameter shadows the outer
                    // step.
                    WizardStep.REVIEW -> ReviewStep(
                        vm, state, facts,
                        onStep = { step ->
                            returnToReview = true
                            vm.setWizardStep(step)
                        },
                    )
                    else -> {}
                }
            }
        }
    }
    ReportSendDialogs(vm, sender)
    // The id-fix overlay shows while a photo is set. Leaving it clears both that photo and the
    // view model's id-fix state.
    fixId?.let { photo ->
        IdFixMode(
            vm, state, photo,
            unavailableReason = { p -> vm.aiUnavailableReason(state, listOf(p.absolutePath)) },
            onBack = { fixId = null; vm.clearIdFix() },
        )
    }
    if (duplicates.isNotEmpty()) {
        DuplicateDialog(
            duplicates = duplicates,
            multiDevice = state.multiDevice,
            onSend = {
                duplicates = emptyList()
                sender.send()
            },
            onSwitchOff = if (state.multiDevice && duplicates.size < state.devices.count { it.included }) {
                {
                    // The reported devices are switched off before the dialog closes and sending
                    // starts, so the send goes without them.
                    vm.switchOffReported(duplicates)
                    duplicates = emptyList()
                    sender.send()
                }
            } else {
                null
            },
            onDismiss = { duplicates = emptyList() },
        )
    }
}
