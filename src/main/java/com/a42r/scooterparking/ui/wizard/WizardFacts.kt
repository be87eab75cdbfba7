/*
 * Turns the report screen's UI state into one flat, read-only value that the wizard steps and the
 * summary read instead of the live state. The companion's of() builds each instance: it maps the
 * screen to a phase, ranks user edits above analysis results for each confidence, counts photos by
 * status, and turns stored photo paths into positions in photoFiles. The derived getters then
 * present either the listed devices or a single fallback device built from the primary operator
 * fields. When the class is built directly, candidateCount defaults to photoCount and photosAdded
 * defaults to photosChanged.
 */
package com.a42r.scooterparking.ui.wizard

import com.a42r.scooterparking.domain.DeviceDraft
import com.a42r.scooterparking.domain.DraftKind
import com.a42r.scooterparking.domain.LocationStatus
import com.a42r.scooterparking.domain.PhotoSelection
import com.a42r.scooterparking.domain.ReportField
import com.a42r.scooterparking.domain.SavedLater
import com.a42r.scooterparking.ui.ReportViewModel
import com.a42r.scooterparking.ui.violationLabel

/** A plain snapshot of the report state that the wizard steps read. */
data class WizardFacts(
    val phase: ReportPhase,
    val aiMode: Boolean,
    val photoCount: Int,
    val aiAnalysed: Boolean = false,
    val operator: String = "",
    val otherOperator: Boolean = false,
    val otherOperatorEmail: String = "",
    val reasonCount: Int = 0,
    val hasLocation: Boolean = false,
    val locationAccuracyM: Float? = null,
    val contactIncomplete: Boolean = false,
    // ── The analysis, in the vocabulary the steps and the summary share ──────
    val candidateCount: Int = photoCount,
    val operatorConfidence: Float = 0f,
    val deviceIdRead: Boolean = false,
    val deviceIdConfidence: Float = 0f,
    val aiReasonCount: Int = 0,
    val locationFromPhoto: Boolean = false,
    val privacyUndecided: Int = 0,
    val blurFailed: Int = 0,
    val staleDraft: Boolean = false,
    val savedLaterDraft: Boolean = false,
    val photosChanged: Boolean = false,
    val photosAdded: Boolean = photosChanged,
    val aiBlocked: Boolean = false,
    val coachReady: Boolean = false,
    // ── The review fields' current values ──
    val devices: List<DeviceDraft> = emptyList(),
    val moreDevices: Int = 0,
    val deviceId: String = "",
    val idUnreadable: Boolean = false,
    val operatorChosen: Boolean = false,
    val idChecked: Boolean = false,
    val problemsChosen: Boolean = false,
    val problemConfidence: Float? = null,
    val problemsText: String = "",
    // ── Which photo is which, as a position in photoFiles ────
    val idPhoto: Int? = null,
    val logoPhoto: Int? = null,
    val problemPhoto: Int? = null,
    val aiUnavailableReason: String? = null,
    val shotChecking: Boolean = false,
    val analysisReady: Boolean = false,
    val idChecking: Boolean = false,
    val locationStatus: LocationStatus = LocationStatus.IDLE,
) {
    /** The listed devices, or a single one built from the primary fields when
     *  none are listed. */
    val allDevices: List<DeviceDraft>
        get() = devices.ifEmpty {
            // With no listed devices, this single fallback carries only the operator fields and
            // the two confidences, and every other DeviceDraft field keeps its default. allDevices
            // therefore always has at least one entry.
            listOf(DeviceDraft(
                operator = operator,
                otherOperator = otherOperator,
                otherOperatorEmail = otherOperatorEmail,
                operatorConfidence = operatorConfidence,
                idConfidence = deviceIdConfidence,
            ))
        }

    // This is true only when devices lists two or more entries. An empty list gives the one
    // fallback device, so the result is false.
    val multiDevice: Boolean get() = allDevices.size > 1
    // This filters allDevices by each device's included flag, so it can be empty when no device is
    // flagged included.
    val includedDevices: List<DeviceDraft> get() = allDevices.filter { it.included }

    // of() takes its snapshot at one moment. The now parameter is used only for the stale-draft
    // check, and aiReason is passed through unchanged as aiUnavailableReason. photosChanged and
    // photosAdded are both false when no analysed photo list is recorded.
    companion object {
        /** Builds the facts from the current UI state. */
        fun of(
            state: ReportViewModel.UiState,
            aiMode: Boolean,
            now: Long = System.currentTimeMillis(),
            aiReason: String? = null,
        ): WizardFacts {
            // Without consent to share contact details, every contact flag is cleared.
            val profile = if (state.shareContact) state.profile
                          else state.profile.copy(
                              isAnonymous = true,
                              includeName = false,
                              includeEmail = false,
                              includePhone = false,
                          )
            // Only the included photos feed photoCount, privacyUndecided and blurFailed.
            // candidateCount, the change checks and the photo positions all use the full
            // photoFiles list. For example, five files with three included give photoCount 3 and
            // candidateCount 5.
            val included = state.includedPhotos
            // A null check means there is no analysis result. aiAnalysed is then false, and each
            // confidence falls to 0 unless the user has edited that field.
            val check = state.aiCheck
            return WizardFacts(
                phase = when (state.screen) {
                    // Only the Capture screen maps to CAPTURE. Every screen other than Capture and
                    // Analyzing maps to READY.
                    ReportViewModel.Screen.Capture -> ReportPhase.CAPTURE
                    // The Analyzing screen shows AI_UNAVAILABLE only once analysing has stopped
                    // and a reason is set. While analysing is still running, it stays ANALYSING
                    // even if aiUnavailable is already non-null.
                    ReportViewModel.Screen.Analyzing ->
                        if (state.aiUnavailable != null && !state.analyzing) ReportPhase.AI_UNAVAILABLE
                        else ReportPhase.ANALYSING
                    else -> ReportPhase.READY
                },
                aiMode = aiMode,
                photoCount = included.size,
                aiAnalysed = check != null,
                operator = state.brandText,
                otherOperator = state.otherOperator,
                otherOperatorEmail = state.otherOperatorEmail,
                reasonCount = state.violations.size,
                hasLocation = state.fix != null,
                locationAccuracyM = state.fix?.accuracyM,
                contactIncomplete = !profile.isAnonymous &&
                    (!profile.includeName || profile.name.isBlank()) &&
                    (!profile.includeEmail || profile.email.isBlank()),
                candidateCount = state.photoFiles.size,
                // Touched outweighs guessed, guessed outweighs nothing.
                operatorConfidence = when {
                    // Blank text is tested first, so a field the user cleared scores 0f rather
                    // than 1f, even though it counts as edited.
                    state.brandText.isBlank() -> 0f
                    // Any user edit to a non-blank operator counts as certain and overrides
                    // whatever confidence the analysis gave.
                    state.userEdited.contains(ReportField.OPERATOR) -> 1f
                    // An unedited, non-blank operator takes the analysis confidence. Without a
                    // result it scores 0f.
                    check != null -> check.operatorConfidence
                    else -> 0f
                },
                deviceIdRead = state.deviceId.isNotBlank(),
                deviceIdConfidence = when {
                    // The device id follows the same order as the operator: blank gives 0f, an
                    // edit gives 1f, and otherwise the analysis confidence applies.
                    state.deviceId.isBlank() -> 0f
                    // A user-checked, non-blank id is certain regardless of the analysis value.
                    // idChecked reads the same edit flag.
                    state.userEdited.contains(ReportField.DEVICE_ID) -> 1f
                    // Without an edit, the analysis confidence is used, and it falls to 0f when
                    // there is no result.
                    check != null -> check.deviceIdConfidence
                    else -> 0f
                },
                // An edited list IS the report; before touching, it counts what
                // the judgement returned and nothing else.
                aiReasonCount = when {
                    // After an edit, the count tracks the current list. For example, three chosen
                    // violations give 3, which also matches reasonCount.
                    state.userEdited.contains(ReportField.REASONS) -> state.violations.size
                    // Before any edit, this is the analysis count, even if state.violations
                    // already holds a different number of entries. reasonCount can therefore
                    // differ from aiReasonCount.
                    check != null -> check.aiReasonCount
                    else -> 0
                },
                locationFromPhoto = state.locationFromPhoto,
                privacyUndecided = included.count { state.privacy[it.absolutePath]?.needsDecision == true },
                blurFailed = included.count { it.absolutePath in state.redactionFailed },
                staleDraft = !state.staleAcknowledged &&
                    SavedLater.needsLodgeAnyway(state.draftKind, state.draftTime, state.draftSavedAt, now),
                savedLaterDraft = state.draftKind == DraftKind.SAVED_LATER,
                photosChanged = state.analysedPhotos != null &&
                    state.analysedPhotos != state.photoFiles.map { it.absolutePath },
                photosAdded = state.analysedPhotos != null && state.photoFiles
                    .take(PhotoSelection.MAX_CANDIDATES)
                    .any { it.absolutePath !in state.analysedPhotos },
                aiBlocked = !state.hasAiKey || state.keyDisabled != null,
                coachReady = state.shotCheck?.ready == true,
                devices = state.devices,
                moreDevices = state.moreDevices,
                deviceId = state.deviceId,
                idUnreadable = state.primaryDevice.idUnreadable,
                operatorChosen = state.userEdited.contains(ReportField.OPERATOR),
                idChecked = state.userEdited.contains(ReportField.DEVICE_ID),
                problemsChosen = state.userEdited.contains(ReportField.REASONS),
                problemConfidence = check?.problemConfidence,
                problemsText = state.violations.sortedBy { it.ordinal }
                    .joinToString(", ") { violationLabel(it) },
                idPhoto = state.idPhoto?.let { p -> state.photoFiles.indexOfFirst { it.absolutePath == p }.takeIf { it >= 0 } },
                logoPhoto = state.logoPhoto?.let { p -> state.photoFiles.indexOfFirst { it.absolutePath == p }.takeIf { it >= 0 } },
                problemPhoto = state.problemPhoto?.let { p -> state.photoFiles.indexOfFirst { it.absolutePath == p }.takeIf { it >= 0 } },
                aiUnavailableReason = aiReason,
                shotChecking = state.shotChecking,
                // The same photos in the same order, not just the same set.
                analysisReady = state.coachAnalysed != null && state.coachAnalysed == state.photoFiles.map { it.absolutePath },
                idChecking = state.idPassPending,
                locationStatus = state.locationStatus,
            )
        }
    }
}
