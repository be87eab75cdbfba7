package com.a42r.scooterparking.ui

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.a42r.scooterparking.cloud.CloudAuth
import com.a42r.scooterparking.cloud.CloudPrefs
import com.a42r.scooterparking.cloud.SignInGate
import com.a42r.scooterparking.data.BrandRegistry
import com.a42r.scooterparking.data.Report
import com.a42r.scooterparking.data.ReportStatus
import com.a42r.scooterparking.data.SendMode
import com.a42r.scooterparking.data.Violation
import com.a42r.scooterparking.domain.AiDrafts
import com.a42r.scooterparking.domain.AssembledEmail
import com.a42r.scooterparking.domain.DeviceDraft
import com.a42r.scooterparking.domain.DraftKind
import com.a42r.scooterparking.domain.DraftLocation
import com.a42r.scooterparking.domain.DraftNotifier
import com.a42r.scooterparking.domain.DraftSnapshot
import com.a42r.scooterparking.domain.EmailComposer
import com.a42r.scooterparking.domain.IncidentSplitter
import com.a42r.scooterparking.domain.OperatorEmail
import com.a42r.scooterparking.domain.OriginalsPurge
import com.a42r.scooterparking.domain.PhotoFingerprint
import com.a42r.scooterparking.domain.Place
import com.a42r.scooterparking.domain.ReportRef
import com.a42r.scooterparking.domain.ReporterProfile
import com.a42r.scooterparking.domain.SavedLater
import com.a42r.scooterparking.domain.SavedLaterNotifier
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

// The view model's send and save-for-later members.

// ---- Checks before sending ---------------------------------------------------------------------

/** The details a report can't go without, phrased to follow "Before sending, please add:". */
fun ReportViewModel.missingRequired(): List<String> {
    val s = _state.value
    return buildList {
        if (s.includedPhotos.isEmpty()) add("a photo")
        if (s.fix == null) add("the location")
        // In multi-device mode the single operator fields are not used.
        if (s.multiDevice) {
            // One included device with an operator is enough; other included devices may still
            // lack one.
            if (s.devices.none { it.included && it.operator.isNotBlank() }) add("the operator of a device")
        } else if (s.brandText.isBlank()) {
            add("the operator")
        } else if (s.otherOperator && !s.otherOperatorEmail.contains('@')) {
            // An operator typed in by hand passes once its email contains an '@'; nothing else
            // about the address is checked.
            add("the operator's email")
        }
    }
}

/** A draft saved for later whose scooter was seen long ago asks before it is sent. */
fun ReportViewModel.needsStaleConfirmation(): Boolean {
    val s = _state.value
    // Once acknowledged, the age check is skipped until the state is reset.
    return !s.staleAcknowledged &&
        SavedLater.needsLodgeAnyway(s.draftKind, s.draftTime, s.draftSavedAt, System.currentTimeMillis())
}

fun ReportViewModel.acknowledgeStale() = _state.update { it.copy(staleAcknowledged = true) }

/** The server's earlier reports of the devices of [st] at its place; empty when none or unreachable. */
suspend fun ReportViewModel.duplicateMatches(st: ReportViewModel.UiState = _state.value): List<DuplicateMatch> {
    // Single-device mode always yields exactly one device, so the empty return below only happens
    // in multi-device mode with no device included.
    val devices = if (st.multiDevice) st.devices.withIndex().filter { it.value.included }
    else listOf(IndexedValue(0, singleDevice(st)))
    if (devices.isEmpty()) return emptyList()
    // The flag is cleared in the finally block, so it drops even when the check throws.
    _state.update { it.copy(dupChecking = true) }
    try {
        // If fetching the token fails, the check still runs, with an empty token.
        val token = runCatching { CloudAuth.bearerToken(app.appContext) }.getOrNull().orEmpty()
        return duplicateMatchesCheck(st, devices, token)
    } finally {
        _state.update { it.copy(dupChecking = false) }
    }
}

/** The one device of a single-device report, from the operator and ID fields. */
private fun singleDevice(st: ReportViewModel.UiState) = DeviceDraft(
    operator = st.brandText, otherOperator = st.otherOperator, otherOperatorEmail = st.otherOperatorEmail,
    deviceId = st.deviceId,
)

/** Remembers this report's choices for the next one: the operator is offered again. */
fun ReportViewModel.rememberWizardChoices() {
    val brand = _state.value.brandText
    // A blank operator leaves the last remembered one in place rather than erasing it.
    if (brand.isNotBlank()) wizardPrefs(app.appContext).edit().putString("last_operator", brand).apply()
}

private fun wizardPrefs(context: Context) = context.getSharedPreferences("wizard", Context.MODE_PRIVATE)

// ---- Building the reports ----------------------------------------------------------------------

/** True, with the sending flag cleared and the reason shown, when a photo could not be blurred. */
fun ReportViewModel.blockedSend(prep: ReportViewModel.PreparedPhotos): Boolean {
    val s = _state.value
    // Only included photos count, so a failed blur on a photo that was left out never blocks the
    // send.
    val blocked = s.includedPhotos.count { it.absolutePath in s.redactionFailed }
    if (blocked == 0) return false
    // Clears the sending flag so the send button works again.
    setSending(false)
    setTransientError(
        "$blocked photo${if (blocked == 1) "" else "s"} couldn't be blurred, so nothing was sent. " +
            "Blur ${if (blocked == 1) "it" else "them"} again or leave ${if (blocked == 1) "it" else "them"} out.",
    )
    return true
}

/** The map of the report's place (PNG), or null without a fix or when the tiles can't be had. */
suspend fun ReportViewModel.renderMap(st: ReportViewModel.UiState): ByteArray? =
    st.fix?.let { app.staticMaps.render(it.lat, it.lng, it.accuracyM) }

fun ReportViewModel.defaultSendMode(st: ReportViewModel.UiState): SendMode = SignInGate.defaultSendMode(st.emailMethod)

/** The report being written, as one stored row, without its e-mail (see [buildReports]). */
fun ReportViewModel.buildReport(mode: SendMode): Report {
    val s = _state.value
    // With sharing off, an empty profile supplies every include flag.
    val profile = if (s.shareContact) s.profile else ReporterProfile()
    return Report(
        id = s.draftReportId ?: 0,
        ref = pendingRef ?: ReportRef.new().also { pendingRef = it },
        createdAt = s.observedAt ?: System.currentTimeMillis(),
        lat = s.fix?.lat, lng = s.fix?.lng, accuracyM = s.fix?.accuracyM,
        addressRoad = s.place.road, addressCity = s.place.city, addressState = s.place.state, addressCounty = s.place.county,
        brand = s.brandText.ifBlank { null }, brandConfidence = s.aiCheck?.operatorConfidence,
        deviceId = s.deviceId.ifBlank { null }, deviceIdConfidence = s.aiCheck?.deviceIdConfidence,
        violationsJson = JSONArray(s.violations.map { it.name }).toString(),
        notes = s.notes,
        photosJson = JSONArray(s.includedPhotos.map { it.absolutePath }).toString(),
        mapImage = null,
        sendMode = mode,
        recipient = "", subject = "", body = "",
        includeName = profile.includeName, includeEmail = profile.includeEmail, includePhone = profile.includePhone,
        includeCityState = profile.includeCityState,
        status = ReportStatus.DRAFT, providerMessageId = null, sentAt = null,
        urgent = s.urgent,
        analysisJson = s.analysisJson.orEmpty(),
        aiModel = s.analysedBy.orEmpty(),
    )
}

/**
 * The reports to send: one per operator among the devices ([IncidentSplitter]), each with its
 * recipient, subject and body, the [prep]ared photos and, when [mapRendered], the map.
 */
fun ReportViewModel.buildReports(mode: SendMode, prep: ReportViewModel.PreparedPhotos?, mapRendered: Boolean): List<Report> {
    val s = _state.value
    val template = buildReport(mode).let { r ->
        if (prep == null) r else r.copy(photosJson = JSONArray(prep.files.map { it.absolutePath }).toString())
    }
    val devices = if (s.multiDevice) s.devices else listOf(singleDevice(s))
    val profile = if (s.shareContact) s.profile else ReporterProfile()
    // The e-mail carries only the parts of the place the user chose to include.
    val fix = s.fix?.takeIf { s.includeLatLng }
    val place = if (s.includeAddress) s.place else Place()
    val violations = s.violations.map { Violation(it, 1f, "") }
    val photoCount = photoFiles(template).size
    // The extra devices are counted only in multi-device mode.
    return IncidentSplitter.split(template, template.ref, devices, if (s.multiDevice) s.moreDevices else 0) { g, ref, multi ->
        val brand = BrandRegistry.match(g.operator)?.takeIf { !g.otherOperator }
            ?: g.operator.ifBlank { null }?.let { BrandRegistry.operator(it, g.otherOperatorEmail) }
        IncidentSplitter.Composed(
            recipient = brand?.supportEmail.orEmpty(),
            subject = EmailComposer.subjectFor(brand, g.devices, g.moreDevices, place, violations, s.urgent, ref),
            body = EmailComposer.bodyFor(
                brand, g.devices, g.moreDevices, fix, place, violations, s.notes, photoCount, template.createdAt,
                profile, ref, s.urgent, otherOperators = multi, mapAttached = mapRendered,
            ),
        )
    }.map { if (mapRendered) it.copy(mapImage = mapFile(s.reportDirId, it.ref).absolutePath) else it }
}

/** Stores [reports]: the first in place of the draft it was written from (or as a new row), the rest as new rows. */
suspend fun ReportViewModel.persistAll(reports: List<Report>): List<Report> {
    val first = reports.first()
    // The first report replaces its draft only when that row still exists. Otherwise it is
    // inserted with its id reset to 0, so the database assigns one.
    val stored = if (first.id != 0L && app.db.byId(first.id) != null) first.also { app.db.update(it) }
    else first.copy(id = app.db.insert(first.copy(id = 0L)))
    // reports must not be empty, since first() throws otherwise. Every report after the first
    // becomes a new row.
    return listOf(stored) + ReportViewModelPersistAllRest(reports, this)()
}

/** Where the map of report [ref] is kept: with the copies that go out, under send/ of the report's folder [dirId]. */
fun ReportViewModel.mapFile(dirId: String, ref: String): File = File(File(File(app.photoStore.photosRoot, dirId), OriginalsPurge.SEND_DIR), "map_$ref.png")

fun ReportViewModel.writeMaps(dirId: String, reports: List<Report>, png: ByteArray?) {
    // Without a PNG, no map file is written.
    if (png != null) MapWriter(reports, this, dirId, png)()
}

/** The report's photos as they are attached: downsized copies without EXIF. */
suspend fun ReportViewModel.makeSendCopies(dirId: String, report: Report): List<File> = sendReportCopies(this, dirId, report)

/**
 * The e-mail of [report] as it goes out [via] "gmail" or "mailapp": its text, and the photo
 * [copies] plus the map as files. Through Gmail, a user who hosts photos on the website gets links
 * to the full-size photos in the text.
 */
suspend fun ReportViewModel.assembleEmail(dirId: String, report: Report, copies: List<File>, via: String): AssembledEmail {
    val ctx = app.appContext
    val prefs = CloudPrefs(ctx)
    // Photo links go only through Gmail, and only for a signed-in user who chose hosting; the mail
    // app always gets the plain body.
    val links = if (via == "gmail" && prefs.hostPhotos && CloudAuth.isSignedIn(ctx)) hostPhotos(ctx, report, prefs) else null
    return AssembledEmail(
        body = links?.let { EmailComposer.withPhotoLinks(report.body, it.urls) } ?: report.body,
        html = null,
        inline = emptyList(),
        attachments = emptyList(),
        hosted = links != null,
        beacon = links?.beacon != null,
        files = OperatorEmail.attachments(copies, mapFile(dirId, report.ref)),
    )
}

/** Records how [report] went out, and deletes [purgePhotos] once nothing needs them. */
suspend fun ReportViewModel.finishSend(report: Report, status: ReportStatus, purgePhotos: List<File> = emptyList()) {
    val now = System.currentTimeMillis()
    // sentAt is set only for lodged or sent statuses; any other status leaves it null.
    val left = status in ReportStatus.LODGED_OR_SENT
    finishSendUpdate(this, report, status, report.providerMessageId, now.takeIf { left }, left, now)
    // Photos are deleted only after the new status has been recorded.
    withContext(Dispatchers.IO) { finishSendDelete(purgePhotos) }
    // A finished draft no longer waits in the saved-for-later reminder, nor in its "draft ready" notification.
    SavedLaterNotifier.refreshAsync(app.appContext)
    DraftNotifier.cancel(app.appContext, report.id)
}

/** Brings the website's copy of each hosted report among [ids] up to date, in the background. */
fun ReportViewModel.pushHostedStatus(ids: List<Long>) {
    val ctx = app.appContext
    // Runs on IO in viewModelScope, so it stops when the view model is cleared.
    viewModelScope.launch(Dispatchers.IO) { ReportViewModelPushHostedStatus(ids, CloudPrefs(ctx), this@pushHostedStatus, ctx)() }
}

// ---- Saving for later --------------------------------------------------------------------------

/**
 * Saves the report to finish later and starts the next one. With AI at hand and the photos not
 * yet read, the draft is queued for the AI to read in the background; otherwise it is kept as it is.
 */
fun ReportViewModel.saveLaterDraft() {
    val st = _state.value
    // Guards against a second tap while a save is running. The flag is cleared here only on
    // failure; on success resetForNextDraft follows.
    if (st.savingDraft) return
    _state.update { it.copy(savingDraft = true) }
    viewModelScope.launch {
        try {
            // The draft is queued for the AI only when AI is ready, the form isn't in manual mode,
            // no check has run yet and there is at least one photo.
            if (aiReady(st) && !st.manualEntry && st.aiCheck == null && st.photoFiles.isNotEmpty()) saveAiDraft(st)
            else saveLocalDraftFlow(this@saveLaterDraft, st, DraftKind.SAVED_LATER) {}
            resetForNextDraft(popList = true)
            setTransientError("Saved for later. Finish it from the notification or from My reports.")
        } catch (e: Exception) {
            _state.update { it.copy(savingDraft = false) }
            setTransientError("Couldn't save the report: ${e.message}")
        }
    }
}

/** The draft queued for [com.a42r.scooterparking.domain.AiDraftWorker]: photos and place, read by the AI later. */
private suspend fun ReportViewModel.saveAiDraft(st: ReportViewModel.UiState) {
    val now = System.currentTimeMillis()
    val metas = aiDraftPhotoMetas(st)
    // The first photo that has both lat and lng supplies the EXIF fix.
    val exif = metas.firstOrNull { it.lat != null && it.lng != null }
    val fix = st.fix
    val snapshot = DraftSnapshot(
        reportDirId = st.reportDirId,
        brandText = st.brandText, deviceId = st.deviceId, urgent = st.urgent,
        violations = st.violations.map { it.name }, notes = st.notes,
        deviceFix = fix?.takeIf { !st.locationFromPhoto }?.let { DraftLocation(it.lat, it.lng, it.accuracyM, it.timestamp.takeIf { t -> t > 0 } ?: now) },
        exifFix = exif?.let { DraftLocation(it.lat!!, it.lng!!, null, it.takenAt) },
        exifTakenAt = exif?.takenAt,
        requestedModel = app.securePrefs.aiModel,
        photoChoice = st.photoChoice,
        kind = DraftKind.SAVED_LATER,
    )
    val chosen = snapshot.preferredFix
    // The place the screen resolved serves when the draft keeps the screen's fix.
    val place = when {
        chosen == null -> Place()
        // Exact coordinate equality: only an unchanged screen fix reuses the screen's resolved
        // place; any other fix is looked up again.
        fix != null && chosen.lat == fix.lat && chosen.lng == fix.lng -> st.place
        else -> withContext(Dispatchers.IO) { aiDraftPlace(chosen) }
    }
    val report = buildReport(defaultSendMode(st)).copy(
        createdAt = st.observedAt ?: metas.firstNotNullOfOrNull { it.takenAt } ?: now,
        lat = chosen?.lat, lng = chosen?.lng, accuracyM = chosen?.accuracyM,
        addressRoad = place.road, addressCity = place.city, addressState = place.state, addressCounty = place.county,
        photosJson = JSONArray(st.photoFiles.map { it.absolutePath }).toString(),
        status = ReportStatus.AI_PENDING,
        draftJson = snapshot.toJson(),
        aiDraftedAt = now,
    )
    // The row is written before the worker is scheduled below, so the worker can find it.
    withContext(Dispatchers.IO) { saveAiDraftReport(st, report, now) }
    // Cleared so the next report gets a new ref.
    pendingRef = null
    AiDrafts.schedule(app.appContext, 0)
    SavedLaterNotifier.refreshAsync(app.appContext)
}

/** [snapshot] with the analysis of [files] riding along, when the current analysis is of exactly those photos. */
fun ReportViewModel.withCachedAnalysis(snapshot: DraftSnapshot, files: List<File>): DraftSnapshot {
    val s = _state.value
    val json = s.analysisJson ?: return snapshot
    // The comparison is order-sensitive, so the same photos in a different order don't reuse the
    // analysis.
    if (s.analysedPhotos != files.map { it.absolutePath }) return snapshot
    return snapshot.copy(cachedAnalysis = json, cachedFingerprint = PhotoFingerprint.of(files))
}
