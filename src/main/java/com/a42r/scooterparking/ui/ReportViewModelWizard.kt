package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.AiSuggestion
import com.a42r.scooterparking.domain.Analysis
import com.a42r.scooterparking.domain.DetectedDevice
import com.a42r.scooterparking.domain.DeviceDraft
import com.a42r.scooterparking.domain.OpenRouterAnalyzer
import com.a42r.scooterparking.domain.ReportField
import com.a42r.scooterparking.ui.wizard.PhotoAdders
import com.a42r.scooterparking.ui.wizard.PhotoSource
import java.io.File
import kotlinx.coroutines.flow.update

// The wizard's view-model members: the AI check's re-runs and the summary's edits.

/** Goes on without an AI check: the report is filled in by hand. */
fun ReportViewModel.skipAnalysis() = _state.update {
    it.copy(screen = ReportViewModel.Screen.Confirm, manualEntry = true, analyzing = false)
}

/** "Re-check with AI" after photos changed: back to AI mode, and the photos are read again. */
fun ReportViewModel.recheckWithAi() {
    _state.update { it.copy(wizardAi = true, manualEntry = false) }
    reanalyze()
}

/** Tries the AI again: the key is read anew and its lock lifted; a stopped analysis runs again. */
fun ReportViewModel.retryAi() {
    // The lock is cleared before hasAiKey is read below, so the state reflects the key as it is
    // now.
    app.securePrefs.keyDisabled = null
    _state.update {
        it.copy(hasAiKey = !app.securePrefs.openRouterKey.isNullOrBlank(), keyDisabled = null, aiUnavailable = null)
    }
    // A new analysis starts only if the Analyzing screen is still showing; on any other screen
    // only the flags are reset.
    if (_state.value.screen == ReportViewModel.Screen.Analyzing) analyzeSelected()
}

/** The photo check's retry: the photos are read again; with no photo yet, the camera opens for one. */
fun ReportViewModel.rerunPhotoCheck(adders: PhotoAdders) {
    if (_state.value.photoFiles.isEmpty()) adders.camera() else reanalyze()
}

/**
 * The photo check's replace: the photo it flagged (one it found unusable, else the ID photo, else
 * the last one) gives way to a new camera shot.
 */
fun ReportViewModel.replaceFlaggedPhoto(adders: PhotoAdders) {
    val s = _state.value
    // The verdict's index points into analysedPhotos, not photoFiles. An index out of range gives
    // null and falls through to the next choice.
    val flagged = s.shotCheck?.photos?.firstOrNull { !it.usable }?.let { v -> s.analysedPhotos?.getOrNull(v.index) }
        ?: s.idPhoto
        ?: s.photoFiles.lastOrNull()?.absolutePath
    // When nothing is flagged, the camera still opens and the new shot is added rather than
    // replacing one.
    if (flagged != null) expectReplace(File(flagged))
    notePhotoSource(PhotoSource.CAMERA)
    adders.camera()
}

/** Takes the AI's reading [s] for its field, in place of the user's value. */
fun ReportViewModel.mergeSuggestion(s: AiSuggestion) = _state.update {
    // The suggestion is removed whatever its field; suggestions for other fields are just
    // dismissed.
    val rest = it.aiSuggestions - s
    when (s.field) {
        // Unlike setUrgent, taking a suggestion doesn't add the field to userEdited.
        ReportField.OPERATOR -> it.copy(brandText = s.value, aiSuggestions = rest)
        ReportField.DEVICE_ID -> it.copy(deviceId = s.value, aiSuggestions = rest)
        else -> it.copy(aiSuggestions = rest)
    }
}

/** The urgent (danger) flag, as the user set it. */
fun ReportViewModel.setUrgent(on: Boolean) = _state.update {
    it.copy(urgent = on, userEdited = it.userEdited + ReportField.URGENT)
}

/** Hides the key banner and lifts the key's lock, so AI is offered again. */
fun ReportViewModel.dismissKeyDisabled() {
    app.securePrefs.keyDisabled = null
    _state.update { it.copy(keyDisabled = null) }
}

/** The identification pass over [photos] on top of [analysis], its boxes kept in the raw reply. */
suspend fun ReportViewModel.runIdPass(photos: List<File>, analysis: Analysis): Analysis {
    val a = app.analyzer().idPass(photos, analysis) ?: analysis
    // The raw reply is rewritten only when the ID pass finished; a null result from idPass keeps
    // the earlier analysis.
    return if (!a.idPassDone) a
    else a.copy(rawContent = OpenRouterAnalyzer.embedIdPass(a.rawContent, a.idBoxes, a.idPhoto))
}

/** A device the AI found, as a card of the report. */
fun ReportViewModel.draftOf(d: DetectedDevice): DeviceDraft = DeviceDraft(
    operator = d.brand.orEmpty(),
    deviceId = d.deviceId.orEmpty(),
    kind = d.kind,
    description = d.description,
    photo = d.photo,
    box = d.box,
    operatorConfidence = d.brandConfidence,
    idConfidence = d.deviceIdConfidence,
)

/** Puts [file] in the report or leaves it out, keeping the choice for the draft. */
fun ReportViewModel.setPhotoIncluded(file: File, include: Boolean) = _state.update { s ->
    val included = if (include) (s.includedPhotos + file).distinct() else s.includedPhotos - file
    // Kept in the photos' order, whatever order they were switched in.
    s.copy(includedPhotos = s.photoFiles.filter { it in included }, photoChoice = s.photoChoice + (file.absolutePath to include))
}
