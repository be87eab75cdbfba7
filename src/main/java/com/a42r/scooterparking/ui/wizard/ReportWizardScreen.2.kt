package com.a42r.scooterparking.ui.wizard

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.a42r.scooterparking.ui.DuplicateMatch
import com.a42r.scooterparking.ui.ReportSender
import com.a42r.scooterparking.ui.ReportViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Actions of the report wizard screen: photo-source handling, navigation
 * between steps, submitting and leaving the report.
 */
private class WizardActions(
    private val model: ReportViewModel,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val sender: ReportSender,
    private val adders: PhotoAdders,
    private val uiState: State<ReportViewModel.UiState>,
    reviewShownState: MutableState<Boolean>,
    cameraVisibleState: MutableState<Boolean>,
    duplicatesState: MutableState<List<DuplicateMatch>>,
    gpsConfirmationState: MutableState<String>,
    photoToReplaceState: MutableState<java.io.File?>,
) {
    /**
     * These delegate to the screen's MutableState objects, so a write here changes the state the
     * screen reads.
     */
    var reviewShown by reviewShownState
    var cameraVisible by cameraVisibleState
    var duplicates by duplicatesState
    val gpsConfirmation by gpsConfirmationState
    val photoToReplace by photoToReplaceState

    /** Open a photo source, requesting the camera permission first if needed. */
    fun openSource(
        context: Context,
        cameraPermission: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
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
                    cameraVisible = true
                } else {
                    adders.camera()
                }
            }
        }
    }

    /** Replace a specific photo: open the picker, then swap the file on return. */
    fun replacePhoto(file: java.io.File, source: PhotoSource) {
        // The file is registered before the picker opens, because the picked or captured photo
        // arrives later.
        model.expectReplace(file)
        if (source == PhotoSource.CAMERA) adders.camera() else adders.gallery()
    }

    /** Outside the wizard steps the model goes back; otherwise move to the previous step, if any. */
    fun goBack(outsideWizard: Boolean, step: WizardStep, facts: WizardFacts) {
        if (outsideWizard) {
            model.goBack()
            return
        }
        val target = WizardFlow.previous(step, facts)
        // On the first step there is no previous step, so nothing changes.
        if (target != null) goTo(target)
    }

    /** Move to a step. Entering review clears the review flag. */
    fun goTo(target: WizardStep) {
        if (target == WizardStep.REVIEW) reviewShown = false
        model.setWizardStep(target)
    }

    /**
     * Leave the report screen and return to the home screen, first stepping
     * back out of a running analysis.
     */
    fun exitToHome() {
        // During analysis, goBack runs first so the analysis screen is left before goHome.
        if (uiState.value.screen == ReportViewModel.Screen.Analyzing) {
            model.goBack()
        }
        model.goHome()
    }

    /**
     * PHOTOS chooses its branch through WizardFlow.photosNext. Other steps use nextFrom; a null
     * result leaves the step unchanged.
     */
    fun goNext(step: WizardStep, facts: WizardFacts) {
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
                    // goTo clears reviewShown when REVIEW is the target.
                    goTo(if (reviewShown) WizardStep.REVIEW else WizardStep.LOCATION)
                }
                PhotosNext.REANALYSE -> { model.recheckWithAi(); model.setWizardStep(WizardStep.ANALYSE) }
            }
            else -> {
                val next = WizardFlow.nextFrom(step, facts, reviewShown)
                if (next != null) goTo(next)
            }
        }
    }

    /**
     * Submit the report. First run the pre-submit duplicate check: when
     * nothing matches, the report goes out immediately; otherwise the matches
     * are kept for the screen.
     */
    fun submit() {
        // Remember the wizard choices before the report leaves.
        model.rememberWizardChoices()
        // The check runs in the given scope, so submit() returns before anything is sent; if the
        // scope is cancelled first, nothing is sent and no matches are stored.
        scope.launch {
            val matches = model.duplicateMatches()
            if (matches.isEmpty()) {
                sender.send()
            } else {
                // A non-empty list holds the report back; it is not sent from here.
                duplicates = matches
            }
        }
    }

}

private fun cameraAllowed(context: Context) =
    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED
