package com.a42r.scooterparking.ui

import com.a42r.scooterparking.data.ReportStatus
import com.a42r.scooterparking.domain.DeviceDraft
import com.a42r.scooterparking.domain.DraftKind
import com.a42r.scooterparking.domain.DraftLocation
import com.a42r.scooterparking.domain.DraftSnapshot
import com.a42r.scooterparking.domain.SavedLaterNotifier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray

/**
 * Save the reporter's work as an on-device draft.
 *
 * If the report already has a [ReportViewModel.UiState.draftReportId], that stored report is loaded
 * and handed to the save together with the new draft.
 */
internal suspend fun saveLocalDraftFlow(
    model: ReportViewModel,
    uiState: ReportViewModel.UiState,
    kind: DraftKind,
    onSaved: () -> Unit,
) {
        // One timestamp is used for the creation time, the save time and any fallback times, so
        // these values match within a save.
        val now = System.currentTimeMillis()
        val fix = uiState.fix ?: model.app.location.requestFix()
        // A fix with a zero or negative timestamp gets the save time instead, so the draft always
        // carries a positive time.
        val draftLoc = fix?.let { DraftLocation(it.lat, it.lng, it.accuracyM, it.timestamp.takeIf { t -> t > 0 } ?: now) }
        // Persist the editable UI state as the draft payload.
        val snapshot = DraftSnapshot(
            reportDirId = uiState.reportDirId,
            brandText = uiState.brandText,
            deviceId = uiState.deviceId,
            otherOperator = uiState.otherOperator,
            otherOperatorEmail = uiState.otherOperatorEmail,
            urgent = uiState.urgent,
            violations = uiState.violations.map { it.name },
            notes = uiState.notes,
            privacyChoices = uiState.privacy.mapNotNull { (k, v) -> v.choice?.let { k to it.name } }.toMap(),
            redactions = uiState.privacy.mapNotNull { (k, v) ->
                val r = v.redaction
                // Only redactions the user made are kept; a redaction that is present but not
                // user-made is left out of the draft.
                if (r != null && v.userRedacted) k to r else null
            }.toMap(),
            privacyOverrides = uiState.privacy.mapNotNull { (k, v) ->
                val o = v.overridden
                // Photos with an empty override set are left out, so the map holds only photos
                // that were actually overridden.
                if (o.isNotEmpty()) k to o else null
            }.toMap(),
            // The fix is kept as the photo's location when it came from the photo, as the phone's otherwise.
            deviceFix = if (!uiState.locationFromPhoto) draftLoc else null,
            exifFix = if (uiState.locationFromPhoto) draftLoc else null,
            requestedModel = model.app.securePrefs.aiModel,
            analysedByFallback = uiState.analysedByFallback,
            keepFields = uiState.aiCheck == null,
            photoChoice = uiState.photoChoice,
            kind = kind,
            devices = if (uiState.multiDevice || uiState.primaryDevice != DeviceDraft())
                uiState.devices else emptyList(),
            moreDevices = uiState.moreDevices,
            multiDevice = uiState.multiDeviceOn,
            multiDeviceUserSet = uiState.multiDeviceUserSet,
        ).let { model.withCachedAnalysis(it, uiState.photoFiles) }
        // An existing stored report is loaded first so the save can update it rather than create a
        // second one; without a draftReportId it stays null.
        val existing = uiState.draftReportId?.let { id -> withContext(Dispatchers.IO) { model.app.db.byId(id) } }
        // Reuse the place the screen already resolved; look it up only for a fix fetched here.
        val place = if (fix == null || uiState.fix != null) {
            uiState.place
        } else {
            // A fix fetched here has no place yet, so it is looked up off the main thread.
            withContext(Dispatchers.IO) { model.localDraftPlace(fix) }
        }
        model.buildReport(model.defaultSendMode(uiState)).copy(
            createdAt = uiState.observedAt ?: now,
            lat = fix?.lat,
            lng = fix?.lng,
            accuracyM = fix?.accuracyM,
            addressRoad = place.road, addressCity = place.city, addressState = place.state, addressCounty = place.county,
            photosJson = JSONArray().apply { uiState.photoFiles.forEach { put(it.absolutePath) } }.toString(),
            recipient = "",
            subject = "",
            body = "",
            status = ReportStatus.AI_READY,
            aiLastError = "",
            draftJson = snapshot.toJson(),
            // Carry the last analysis along only when there was an AI check.
            analysisJson = if (uiState.aiCheck != null) (uiState.analysisJson ?: "") else "",
            aiModel = if (uiState.aiCheck != null) (uiState.analysedBy ?: model.app.securePrefs.aiModel) else "",
            aiDraftedAt = now,
        ).let { withContext(Dispatchers.IO) { model.saveLocalDraftReport(existing, it) } }
        // The pending reference is cleared only after the save returns; if the save throws, it is
        // kept.
        model.pendingRef = null
        // The saved-later notification is refreshed after the draft is written, so it counts the
        // new draft.
        SavedLaterNotifier.refreshAsync(model.app.appContext)
        onSaved()
}
