/*
 * Draws the multi-step report wizard for a ReportViewModel, or shows the classic one-page form
 * when wizard mode is off. ReportWizardScreen collects the model's state and builds WizardFacts
 * from it. It coerces the stored step through WizardFlow and writes the coerced step back, so the
 * model and the screen agree. Effects keyed on the step and the draft folder open the camera or
 * gallery, refresh the fix and prefill the operator. WizardBottomBar chooses one of four layouts:
 * the review send buttons, the summary buttons, the analyse-or-manual choice, or a Back/Next row.
 * Its callbacks route into the view model or the report sender, and any duplicate matches the
 * sender returns are held locally to show a DuplicateDialog. rememberPhotoAdders and
 * rememberSaveForLater wrap activity-result launchers, so camera captures, gallery picks and draft
 * saves reach the model, with a one-time notification-permission request before saving.
 */
package com.a42r.scooterparking.ui.wizard

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.a42r.scooterparking.domain.App
import com.a42r.scooterparking.domain.PhotoSelection
import com.a42r.scooterparking.ui.CaptureChoice
import com.a42r.scooterparking.ui.CaptureScreen
import com.a42r.scooterparking.ui.DuplicateDialog
import com.a42r.scooterparking.ui.DuplicateMatch
import com.a42r.scooterparking.ui.IdFixMode
import com.a42r.scooterparking.ui.ReportSendDialogs
import com.a42r.scooterparking.ui.ReportViewModel
import com.a42r.scooterparking.ui.ReportViewModel.Screen
import com.a42r.scooterparking.ui.rememberGalleryPicker
import com.a42r.scooterparking.ui.rememberReportSender
import com.a42r.scooterparking.ui.retryAi
import com.a42r.scooterparking.ui.saveLaterDraft
import com.a42r.scooterparking.ui.sendLabel
import java.io.File
import kotlinx.coroutines.launch

// Screens that belong to the report wizard.
val WIZARD_SCREENS: Set<ReportViewModel.Screen> = setOf(Screen.Capture, Screen.Analyzing, Screen.Confirm)

/**
 * Two early returns shape the screen. The first shows the classic form when wizard mode is off.
 * The second shows the full-screen CaptureScreen while the in-app camera is open on the capture
 * screen. Otherwise a Scaffold composes with a top bar, the step content and WizardBottomBar,
 * followed by the send, ID-fix and duplicate dialogs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportWizardScreen(vm: ReportViewModel) {
    // The State holder itself is kept, not just its value, because it is passed on to
    // reportWizardUiState, ReportWizardExitButton and NextStepLambda.
    val uiState = vm.state.collectAsState()
    val state = reportWizardUiState(uiState)
    // With wizard mode off, the same screens show as the classic one-page form.
    if (!state.wizardMode) {
        ClassicReportScreen(vm)
        return
    }
    val ai = state.wizardAi && vm.aiReady(state)
    // Only the first PhotoSelection.MAX_CANDIDATES photo paths are checked; take leaves a shorter
    // list unchanged, so a report with no photos passes an empty list.
    val unavailable = vm.aiUnavailableReason(state, state.photoFiles.take(PhotoSelection.MAX_CANDIDATES).map { it.absolutePath })
    // This one facts snapshot feeds every WizardFlow decision below: step coercion, position,
    // blockers, bar layout and button labels.
    val facts = WizardFacts.of(state, ai, aiReason = unavailable)
    // coerce maps the stored step onto one that is valid for these facts; the effect at 126 writes
    // the result back to the model when the two differ.
    val step = WizardFlow.coerce(state.wizardStep, facts)
    val (position, total) = WizardFlow.position(step, facts)
    // returnToReview and cameraOpen keep their MutableState holders so the holders can be handed
    // to back, openSource and the step lambdas; the delegated vars are used for direct reads and
    // writes here.
    val returnToReviewState = remember { mutableStateOf(false) }
    var returnToReview by returnToReviewState
    val cameraOpenState = remember { mutableStateOf(false) }
    // When cameraOpen is true on the capture screen, the in-app CaptureScreen replaces the whole
    // wizard (see 169). It is set through cameraOpenState or by the permission result.
    var cameraOpen by cameraOpenState
    // The draft we already auto-opened the capture picker for. Saveable, so a recreated screen
    // does not re-open the picker for the same draft.
    var autoOpenedFor by rememberSaveable(init = AutoOpenedForState)
    // One sender, one set of photo adders and one save-for-later action serve every callback
    // below, so the bottom bar, the step contents and the dialogs all share them.
    val sender = rememberReportSender(vm)
    val adders = rememberPhotoAdders(vm)
    val saveForLater = rememberSaveForLater(vm)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A non-null fixId opens IdFixMode for that photo on top of the wizard. Its onBack callback
    // sets it back to null and calls vm.clearIdFix.
    val fixIdState = remember { mutableStateOf<File?>(null) }
    var fixId by fixIdState
    // Expanded flag of the overflow menu, passed as a holder to the open, close and item builders.
    val menuState = remember { mutableStateOf(false) }
    // A non-empty list shows the DuplicateDialog, and each of the dialog's actions empties it
    // again. Because this uses plain remember, the list is not restored after the activity is
    // recreated.
    var duplicates by remember { mutableStateOf<List<DuplicateMatch>>(emptyList()) }
    // The callback reads vm.state.value at result time rather than the captured state, because the
    // screen may change while the permission dialog is up. If granted on Capture, the in-app
    // camera opens; if granted elsewhere, the system camera is used; if denied, an error points to
    // the gallery.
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

    // Writes only when the stored step differs, so no update is made when the model already holds
    // the coerced step.
    LaunchedEffect(step) { if (state.wizardStep != step) vm.setWizardStep(step) }
    // Leaving capture closes the in-app camera. Without this, cameraOpen would stay true and the
    // camera would reappear on the next return to Capture, since 169 checks both values.
    LaunchedEffect(state.screen) { if (state.screen != Screen.Capture) cameraOpen = false }

    // A report without a saved draft id refreshes its fix while on capture, or when it has none yet.
    LaunchedEffect(state.reportDirId) {
        // The effect is keyed on reportDirId, so it runs once per draft folder. Drafts with a
        // saved draftReportId never refresh their fix here.
        if (state.draftReportId == null && (state.screen == Screen.Capture || state.fix == null)) {
            vm.refreshFix()
        }
    }

    // A pending camera request opens the camera once and marks this draft as auto-opened.
    LaunchedEffect(state.cameraRequest) {
        if (state.cameraRequest) {
            // autoOpenedFor is set before opening, so the photos-step effect below sees this draft
            // as already handled and does not open a second picker.
            autoOpenedFor = state.reportDirId
            // Consuming the request lets it fire only once; when the effect reruns with
            // cameraRequest false, it does nothing.
            vm.consumeCameraRequest()
            openSource(vm, askCamera, adders, context, cameraOpenState, PhotoSource.CAMERA)
        }
    }

    // On the photos step of a draft not yet auto-opened, open the picker that WizardFlow.photoStart
    // chooses from the last used source and the photo count.
    LaunchedEffect(state.reportDirId, step) {
        val reportDirId = state.reportDirId
        // It bails out for several reasons: a camera request still pending (handled by the effect
        // above), a step other than PHOTOS, a phase other than CAPTURE, an empty folder id, or a
        // draft already auto-opened.
        if (state.cameraRequest || step != WizardStep.PHOTOS || facts.phase != ReportPhase.CAPTURE ||
            reportDirId.isEmpty() || autoOpenedFor == reportDirId) return@LaunchedEffect
        // Marking the draft before opening means that later reruns for the same draft, even after
        // the step changes and returns, stop at the guard above.
        autoOpenedFor = reportDirId
        // Any PhotoStart other than the two open choices leaves the screen as it is, without
        // opening a picker.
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
        // vm.state.value is read so the brand check sees the model's current value when the effect
        // runs.
        if (step == WizardStep.OPERATOR && vm.state.value.brandText.isBlank()) {
            vm.lastOperator()?.let { vm.setBrand(it, selected = false) }
        }
    }

    // While analysis is still running on ANALYSE, back stays enabled even when WizardFlow.previous
    // is null; the flag is also passed to back.
    val analysing = step == WizardStep.ANALYSE && facts.phase != ReportPhase.READY
    // Every CaptureChoice action closes the camera first, and onManual also jumps to LOCATION.
    // Returning here means nothing below composes while the camera shows: not the Scaffold, not
    // ReportSendDialogs, not IdFixMode and not DuplicateDialog.
    if (cameraOpen && state.screen == Screen.Capture) {
        BackHandler { cameraOpen = false }
        CaptureScreen(
            vm,
            onPickFromGallery = { cameraOpen = false; openSource(vm, askCamera, adders, context, cameraOpenState, PhotoSource.GALLERY) },
            onSave = { saveForLater() },
            choice = CaptureChoice(
                aiReason = unavailable,
                onAnalyse = { cameraOpen = false; vm.chooseAnalyse() },
                onManual = { cameraOpen = false; vm.chooseManual(); vm.setWizardStep(WizardStep.LOCATION) },
                onClose = { cameraOpen = false },
                analyseEnabled = WizardFlow.canAnalyse(facts),
                analyseLabel = WizardFlow.analyseButton(facts).short,
            ),
        )
        return
    }

    // With the handler disabled, system back is not intercepted here and goes to the next handler.
    BackHandler(enabled = analysing || WizardFlow.previous(step, facts) != null) {
        back(analysing, vm, step, facts, returnToReviewState)
    }

    val title = when {
        // Once the summary shows, the ANALYSE step is titled "Your report" instead of its own
        // title.
        step == WizardStep.ANALYSE && WizardFlow.showSummary(facts) -> "Your report"
        else -> step.title
    }
    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = {
                        ReportTopBarTitle(
                            vm,
                            stepTitle = WizardSteps.hrefTitle(position, total, title, state.hrefStart.isNotEmpty(), state.hrefEnd.isNotEmpty()),
                        )
                    },
                    navigationIcon = {
                        val canExit = vm.draftsLocalOnly
                        if (canExit && state.drafts.isEmpty()) {
                            // The exit button shows only when drafts are local-only and none
                            // exist. The composable returned by ReportWizardExitButton is
                            // remembered per uiState and vm, then invoked.
                            remember(uiState, vm) { ReportWizardExitButton(uiState, vm) }()
                        }
                    },
                    actions = {
                        if (!vm.draftsLocalOnly) IconButton(onClick = { vm.signOut() }) {
                            // Sign out is offered only when drafts are not local-only.
                            Icon(Icons.Filled.Logout, contentDescription = "Sign out")
                        }
                        // The overflow menu; its items switch to the classic form and open My reports.
                        Box {
                            // Open and close handlers are remembered per menuState, so the same
                            // instances are reused across recompositions.
                            IconButton(onClick = remember(menuState) { ReportWizardMenuOpen(menuState) }) {
                                Icon(Icons.Filled.MoreVert, contentDescription = "More options")
                            }
                            DropdownMenu(
                                expanded = menuState.value,
                                onDismissRequest = remember(menuState) { ReportWizardMenuClose(menuState) },
                            ) {
                                // The item builder is remembered per vm and menuState and invoked
                                // inside DropdownMenu's content.
                                with(remember(vm, menuState) { ReportWizardMenuItems(vm, menuState) }) { invoke() }
                            }
                        }
                    },
                )
                // Progress is position over total; for example, position 2 of total 5 fills 0.4. A
                // total of 0 or 1 shows an empty bar, which also avoids dividing by zero.
                LinearProgressIndicator(
                    progress = { if (total > 1) position / total.toFloat() else 0f },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                )
            }
        },
        bottomBar = {
            WizardBottomBar(
                vm, state, step, facts,
                canGoBack = analysing || WizardFlow.previous(step, facts) != null,
                returnToReview = returnToReview,
                onBack = { back(analysing, vm, step, facts, returnToReviewState) },
                onNext = NextStepLambda(step, facts, vm, uiState, returnToReviewState),
                onSaveForLater = { saveForLater() },
                onAnalyse = { vm.chooseAnalyse() },
                onManual = { vm.chooseManual(); vm.setWizardStep(WizardStep.LOCATION) },
                onSummaryAction = { action ->
                    when (action) {
                        SummaryAction.SUBMIT -> {
                            // dirId is read before the coroutine starts and passed to report(),
                            // which copies it into the state built later, so the queued report
                            // keeps the folder that was current when the button was tapped.
                            val dirId = vm.state.value.reportDirId
                            // Remember the wizard choices before the report leaves.
                            vm.rememberWizardChoices()
                            scope.launch {
                                // Unlike send from review, finding duplicates here also calls
                                // sender.recover for this draft before the dialog shows.
                                val dups = sender.buildAndQueue(report(dirId, vm.state.value))
                                if (dups.isNotEmpty()) {
                                    duplicates = dups
                                    sender.recover(dirId)
                                }
                            }
                        }
                        // ADJUST and CHECK_DETAILS both jump through GoToStepLambda with
                        // returnToReviewState; the target step comes from WizardFlow.
                        SummaryAction.ADJUST -> GoToStepLambda(returnToReviewState, vm)(WizardFlow.ADJUST_START)
                        SummaryAction.CHECK_DETAILS -> GoToStepLambda(returnToReviewState, vm)(WizardFlow.checkDetailsStart(facts))
                        SummaryAction.SAVE_DRAFT -> saveForLater()
                    }
                },
                onSend = {
                    val dirId = vm.state.value.reportDirId
                    returnToReview = false
                    vm.rememberWizardChoices()
                    scope.launch {
                        // Sending from review clears returnToReview first. Found duplicates only
                        // open the dialog; no recover call is made.
                        val dups = sender.buildAndQueue(report(dirId, vm.state.value))
                        if (dups.isNotEmpty()) duplicates = dups
                    }
                },
            )
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // The transient error shows as a banner above the step content until OK calls
            // dismissTransientError.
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
            // Step content takes all height left between the banner and the bottom bar.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                when (step) {
                    // PHOTOS and ANALYSE each get a fresh OpenSourceLambda and ReplacePhotoLambda
                    // on every recomposition.
                    WizardStep.PHOTOS -> PhotosStep(
                        vm, state, ai,
                        OpenSourceLambda(vm, askCamera, adders, context, cameraOpenState),
                        ReplacePhotoLambda(vm, adders),
                    )
                    WizardStep.ANALYSE -> AnalyseStep(
                        vm, state, facts, adders,
                        OpenSourceLambda(vm, askCamera, adders, context, cameraOpenState),
                        ReplacePhotoLambda(vm, adders),
                        onEdit = { dest ->
                            if (returnToReview) {
                                // When the edit started from review, it returns to REVIEW and
                                // ignores dest; the flag is cleared so the next edit goes where
                                // asked.
                                returnToReview = false
                                vm.setWizardStep(WizardStep.REVIEW)
                            } else {
                                vm.setWizardStep(dest)
                            }
                        },
                        onFixId = SetFixIdLambda(fixIdState),
                    )
                    WizardStep.LOCATION -> LocationStep(vm, state)
                    // onStep advances with WizardSteps.next, using submitOffPort and manualEntry;
                    // it does not consult returnToReview.
                    WizardStep.OPERATOR -> OperatorStep(
                        vm, state,
                        onStep = { vm.setWizardStep(WizardSteps.next(step, offPort = state.submitOffPort, manual = state.manualEntry)) },
                        onPickId = SetFixIdLambda(fixIdState),
                    )
                    WizardStep.PROBLEMS -> ProblemsStep(vm, state)
                    // Editing from review sets returnToReview, so the next forward action in the
                    // edited step comes back to REVIEW.
                    WizardStep.REVIEW -> ReviewStep(
                        vm, state, facts,
                        onStep = SetWizardStepLambda(vm, returnToReviewState),
                    )
                }
            }
        }
    }
    // The send dialogs, IdFixMode and DuplicateDialog compose after the Scaffold, whatever the
    // step.
    ReportSendDialogs(vm, sender)
    // Here the AI reason is checked for the single photo being fixed, not for the candidate list.
    fixId?.let { photo ->
        IdFixMode(
            vm, state, photo,
            unavailableReason = { p -> vm.aiUnavailableReason(state, listOf(p.absolutePath)) },
            onBack = { fixId = null; vm.clearIdFix() },
        )
    }
    // Switch-off is offered only in multi-device mode when there are fewer matches than included
    // devices. With 3 included devices, 1 or 2 matches offer it; 3 matches give null. Both actions
    // that send empty the list first.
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

/** The report the sender builds and queues: the wizard's state, for the photo folder [dirId]. */
fun report(dirId: String, state: ReportViewModel.UiState): ReportViewModel.UiState =
    state.copy(reportDirId = dirId)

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
    // Three layouts (review, summary and photos-choice) each return early from the Column. Only
    // the remaining path shows blockers, the photos save button and the Back/Next row.
    Surface(tonalElevation = 3.dp, shadowElevation = 3.dp) {
        // navigationBarsPadding and imePadding keep the buttons clear of the system navigation bar
        // and the on-screen keyboard.
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val back = remember(onBack, canGoBack) { BackButtonContent(onBack, canGoBack) }
            // The remembered back content is wrapped as a RowScope composable, so both
            // ReviewSendButtons and the Row below can place it.
            val backBtn: @Composable RowScope.() -> Unit = { back(this) }
            if (step == WizardStep.REVIEW) {
                ReviewSendButtons(state, facts, onSend, backBtn)
                return@Column
            }
            if (step == WizardStep.ANALYSE && WizardFlow.showSummary(facts)) {
                val actions = WizardFlow.summaryActions(facts)
                SummaryButtons(state, actions, onSummaryAction)
                return@Column
            }
            // In the CHOICE layout, an optional save button sits above the analyse-or-manual pair.
            // While savingDraft is true, that button is disabled and shows a spinner.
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
            // Only the first blocker is shown, marked as a polite live region so accessibility
            // services announce changes. Any blocker at all disables Next.
            val blockers = WizardFlow.blockers(step, facts)
            blockers.firstOrNull()?.let { reason ->
                Text(
                    reason,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.semantics(properties = LiveRegionPoliteSemantics),
                )
            }
            // This save button appears on PHOTOS only when the bar is not the CHOICE layout, which
            // already returned above.
            if (step == WizardStep.PHOTOS && WizardFlow.offerSaveForLater(facts)) {
                OutlinedButton(
                    onClick = onSaveForLater, enabled = !state.savingDraft,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                ) {
                    if (state.savingDraft) {
                        CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                    } else {
                        Text("Save draft & finish later")
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                backBtn()
                // REANALYSE on PHOTOS wins first. Next comes "Back to review", only when
                // returning, off PHOTOS and unblocked. For example, returnToReview on LOCATION
                // with one blocker still shows a disabled "Next".
                val nextLabel = when {
                    step == WizardStep.PHOTOS && WizardFlow.photosNext(facts) == PhotosNext.REANALYSE -> "Re-check with AI"
                    returnToReview && step != WizardStep.PHOTOS && blockers.isEmpty() -> "Back to review"
                    else -> "Next"
                }
                Button(
                    onClick = onNext,
                    enabled = blockers.isEmpty(),
                    modifier = Modifier.weight(2f).heightIn(min = 56.dp),
                ) { LabelButtonContent(nextLabel)(this) }
            }
        }
    }
}

// Renders the summary page's action buttons top-to-bottom, one per entry in [actions].
// Send and save-as-draft are disabled while any background work is running.
@Composable
private fun SummaryButtons(
    state: ReportViewModel.UiState,
    actions: List<SummaryAction>,
    onAction: (SummaryAction) -> Unit,
) {
    // Send and save-draft need all four flags false. Check details waits only on savingDraft, and
    // Adjust only on sending. So during reanalysis, Check details and Adjust stay usable.
    val anyBusy = state.sending || state.savingDraft || state.reanalyzing || state.idPassPending
    val buttonModifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
    // Buttons appear in the order WizardFlow.summaryActions returns; an action missing from the
    // list has no button.
    for (action in actions) {
        when (action) {
            SummaryAction.SUBMIT ->
                Button(
                    onClick = { onAction(action) },
                    modifier = buttonModifier,
                    enabled = !anyBusy,
                ) {
                    if (state.sending) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(10.dp))
                        Text("Sending…")
                    } else {
                        Text(sendLabel(state))
                    }
                }

            SummaryAction.CHECK_DETAILS ->
                Button(
                    onClick = { onAction(action) },
                    modifier = buttonModifier,
                    enabled = !state.savingDraft,
                ) { Text("Check details") }

            SummaryAction.ADJUST ->
                OutlinedButton(
                    onClick = { onAction(action) },
                    modifier = buttonModifier,
                    enabled = !state.sending,
                ) { Text("Adjust details") }

            SummaryAction.SAVE_DRAFT ->
                OutlinedButton(
                    onClick = { onAction(action) },
                    modifier = buttonModifier,
                    enabled = !anyBusy,
                ) {
                    if (state.savingDraft) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(10.dp))
                        Text("Saving…")
                    } else {
                        Text("Save as draft for later")
                    }
                }
        }
    }
}

/** Label for the send button, depending on the configured e-mail method. */
fun sendLabel(state: ReportViewModel.UiState): String {
    // Delegates to the sendLabel overload that takes the e-mail method.
    return sendLabel(state.emailMethod)
}

/** The save-for-later action with the (API 33+) notification check riding on it. */
@Composable
fun rememberSaveForLater(model: ReportViewModel): () -> Unit {
    val context = LocalContext.current
    // The result is ignored, so the draft is saved whether notifications were granted or denied.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        model.saveLaterDraft()
    }
    return {
        val prefs = App.get().securePrefs
        // needAsk is false below API 33, after one earlier request, or when the permission is
        // already granted; in those cases the draft is saved at once.
        val needAsk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !prefs.askedNotificationPermission &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        if (needAsk) {
            // The flag is set before launching, so the request is made at most once per stored
            // preference.
            prefs.askedNotificationPermission = true
            ask.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            model.saveLaterDraft()
        }
    }
}

/**
 * Adds photos to the report from the camera or the gallery.
 */
@Composable
fun rememberPhotoAdders(vm: ReportViewModel): PhotoAdders {
    val context = LocalContext.current
    // Closing the picker without a pick cancels any pending replace.
    val openGallery = rememberGalleryPicker(
        onCancel = { vm.cancelReplace() },
        onPicked = { uris -> vm.addPickedImages(uris) },
    )
    // The temp file a pending camera capture writes into.
    val captureFile = remember { mutableStateOf<File?>(null) }
    // On success the captured file is added, and on failure or cancel any pending replace is
    // dropped. The file reference is cleared either way so it is never reused.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) {
            captureFile.value?.let { vm.addCameraPhotoResult(it) }
        } else {
            vm.cancelReplace()
        }
        captureFile.value = null
    }
    // The adders are remembered per vm, so the camera and gallery actions keep the launchers and
    // captureFile holder from the first composition.
    return remember(vm) {
        PhotoAdders(
            camera = {
                try {
                    // The capture file is stored before launch because the result callback finds
                    // the photo only through captureFile.
                    val file = vm.newCaptureFile()
                    captureFile.value = file
                    // FileProvider.getUriForFile throws when the file is outside the provider's
                    // configured paths. That, like any failure in creating the file or launching,
                    // ends in the transient error below.
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
                    takePicture.launch(uri)
                } catch (e: Exception) {
                    vm.setTransientError("Camera problem: ${e.message}")
                }
            },
            gallery = { openGallery() },
        )
    }
}

/** Analyse and Manual buttons, plus the AI-status explanation dialog behind a tap-for-why icon. */
@Composable
private fun AnalyseOrManual(model: ReportViewModel, facts: WizardFacts, busy: Boolean, onAnalyse: () -> Unit, onManual: () -> Unit) {
    val explainState = remember { mutableStateOf(false) }
    var explain by explainState
    val reason = facts.aiUnavailableReason
    // Manual is enabled when either count is positive; for example, 0 candidates and 2 photos give
    // max 2, which enables it.
    val manualEnabled = maxOf(facts.candidateCount, facts.photoCount) > 0
    // When AI is unavailable, the reason row shows; when AI is available but there are no photos,
    // a hint shows; otherwise no text shows.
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
                Icon(Icons.AutoMirrored.Filled.HelpOutline, contentDescription = "Why AI analysis isn't available")
            }
        }
    } else if (!manualEnabled) {
        Text(
            "Add photos to analyse them with AI — or choose Manual report.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.semantics(mergeDescendants = false, properties = AnalyseOrManualLiveRegion),
        )
    }
    // With AI unavailable, Manual needs both !busy and photos. In the two-button row below, Manual
    // depends only on busy.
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
                // The sparkle icon appears only for the ANALYSE label; the text is kept to one
                // unwrapped line.
                if (WizardFlow.analyseButton(facts) == AnalyseButton.ANALYSE) {
                    Icon(Icons.Filled.AutoAwesome, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                }
                Text(WizardFlow.analyseButton(facts).label, softWrap = false, maxLines = 1)
            }
        }
    }
    // The Retry button is null only when the model reports AI ready and no key is disabled;
    // otherwise Retry calls retryAi and closes the dialog.
    if (explain && reason != null) {
        // The second button is left out only when AI is ready and the key isn't disabled.
        val retry: (@Composable () -> Unit)? = if (model.aiReady() && model.state.value.keyDisabled == null) null else {
            { TextButton(onClick = { model.retryAi(); explain = false }) { Text("Retry") } }
        }
        // One remembered dismiss handler serves both outside-tap dismissal and the Close button.
        val dismiss = remember(explainState) { AnalyseOrManualDismiss(explainState) }
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = {
                Row {
                    // The AI settings handler is remembered per model and explainState and comes
                    // from AnalyseOrManualGoAi.
                    TextButton(onClick = remember(model, explainState) { AnalyseOrManualGoAi(model, explainState) }) { Text("AI settings") }
                    TextButton(onClick = dismiss) { Text("Close") }
                }
            },
            dismissButton = retry,
            title = { Text("Why AI analysis isn't available") },
            text = { Text(reason) },
        )
    }
}
