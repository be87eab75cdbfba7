package com.a42r.scooterparking.ui.wizard

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import com.a42r.scooterparking.ui.DuplicateMatch
import com.a42r.scooterparking.ui.ReportViewModel
import com.a42r.scooterparking.ui.recheckWithAi
import com.a42r.scooterparking.ui.skipAnalysis
import java.io.File

// Actions of the report wizard screen: photo-source handling, navigation between steps and
// leaving the report. The screen's state they change is passed in as MutableState objects.

/** Open a photo source, requesting the camera permission first if needed. */
fun openSource(
    model: ReportViewModel,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    adders: PhotoAdders,
    context: Context,
    cameraOpen: MutableState<Boolean>,
    source: PhotoSource,
) {
    model.notePhotoSource(source)
    when (source) {
        PhotoSource.GALLERY -> adders.gallery()
        PhotoSource.CAMERA -> {
            if (!cameraAllowed(context)) {
                // Nothing opens now; the source was already noted above.
                cameraPermission.launch(Manifest.permission.CAMERA)
                return
            }
            // On the capture screen the camera is shown as an in-app layer;
            // from anywhere else the out-of-process camera is used.
            if (model.state.value.screen == ReportViewModel.Screen.Capture) {
                cameraOpen.value = true
            } else {
                adders.camera()
            }
        }
    }
}

/** Replace a specific photo: open the picker, then swap the file on return. */
fun replace(model: ReportViewModel, adders: PhotoAdders, file: File, source: PhotoSource) {
    // The file is registered before the picker opens, because the picked or captured photo
    // arrives later.
    model.expectReplace(file)
    if (source == PhotoSource.CAMERA) adders.camera() else adders.gallery()
}

/** While analysing, back leaves the analysis; otherwise move to the previous step, if any. */
fun back(
    analysing: Boolean,
    model: ReportViewModel,
    step: WizardStep,
    facts: WizardFacts,
    returnToReview: MutableState<Boolean>,
) {
    if (analysing) {
        model.cancelAnalysis()
        return
    }
    val target = WizardFlow.previous(step, facts)
    // On the first step there is no previous step, so nothing changes.
    if (target != null) goTo(model, returnToReview, target)
}

/** Move to a step. Entering review clears the review flag. */
fun goTo(model: ReportViewModel, returnToReview: MutableState<Boolean>, target: WizardStep) {
    if (target == WizardStep.REVIEW) returnToReview.value = false
    model.setWizardStep(target)
}

/**
 * PHOTOS chooses its branch through WizardFlow.photosNext. With the summary showing, ANALYSE goes
 * on to LOCATION; an off-port report goes from OPERATOR through PROBLEMS, any other straight to
 * REVIEW. Other steps use nextFrom; a null result leaves the step unchanged.
 */
fun next(
    step: WizardStep,
    facts: WizardFacts,
    model: ReportViewModel,
    uiState: State<ReportViewModel.UiState>,
    returnToReviewState: MutableState<Boolean>,
) {
    val returnToReview = returnToReviewState.value
    when (step) {
        WizardStep.PHOTOS -> when (WizardFlow.photosNext(facts)) {
            // Analysis is started before the step switches to ANALYSE.
            PhotosNext.START_ANALYSIS -> { model.analyzeSelected(); model.setWizardStep(WizardStep.ANALYSE) }
            // Moves to ANALYSE without starting a new analysis.
            PhotosNext.TO_SUMMARY -> model.setWizardStep(WizardStep.ANALYSE)
            PhotosNext.SKIP_ANALYSIS -> {
                // Only skip when not already on Confirm.
                if (uiState.value.screen != ReportViewModel.Screen.Confirm) {
                    model.skipAnalysis()
                }
                // goTo clears returnToReview when REVIEW is the target.
                goTo(model, returnToReviewState, if (returnToReview) WizardStep.REVIEW else WizardStep.LOCATION)
            }
            PhotosNext.REANALYSE -> { model.recheckWithAi(); model.setWizardStep(WizardStep.ANALYSE) }
        }
        // When returning to review, or with no summary, it clears the flag and jumps to REVIEW.
        WizardStep.ANALYSE -> if (WizardFlow.showSummary(facts) && !returnToReview) {
            model.setWizardStep(WizardStep.LOCATION)
        } else {
            goTo(model, returnToReviewState, WizardStep.REVIEW)
        }
        WizardStep.OPERATOR -> if (!returnToReview) {
            goTo(model, returnToReviewState, if (uiState.value.submitOffPort) WizardStep.PROBLEMS else WizardStep.REVIEW)
        } else {
            WizardFlow.nextFrom(step, facts, true)?.let { goTo(model, returnToReviewState, it) }
        }
        else -> {
            val next = WizardFlow.nextFrom(step, facts, returnToReview)
            if (next != null) goTo(model, returnToReviewState, next)
        }
    }
}

/** Leaves the wizard: a manual entry is cancelled, anything else is reset for the next draft. */
fun reportWizardScreenExit(model: ReportViewModel, uiState: State<ReportViewModel.UiState>) {
    if (uiState.value.manualEntry) model.cancelManual() else model.resetForNextDraft(popList = true)
}

private fun cameraAllowed(context: Context) =
    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED

// Small state read and write helpers used by the report wizard screen.

private fun reportWizardFlag(state: MutableState<Boolean>): Boolean = state.value
internal fun setReportWizardFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reading value from a composable subscribes that composition, so it recomposes whenever the view
 * model publishes a new UiState.
 */
internal fun reportWizardUiState(state: State<ReportViewModel.UiState>): ReportViewModel.UiState =
        state.value

private fun setReportWizardText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Null is allowed and empties the state; compositions that read it recompose after the write.
 */
internal fun setReportWizardFile(state: MutableState<File?>, value: File?) {
    state.value = value
}

private fun setReportWizardDuplicates(
        state: MutableState<List<DuplicateMatch>>,
        value: List<DuplicateMatch>
) {
    state.value = value
}
