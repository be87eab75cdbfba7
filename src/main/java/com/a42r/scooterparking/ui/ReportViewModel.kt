package com.a42r.scooterparking.ui

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.location.Geocoder
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.a42r.scooterparking.cloud.AccountProfile
import com.a42r.scooterparking.cloud.CloudAuth
import com.a42r.scooterparking.cloud.ProfileFields
import com.a42r.scooterparking.data.Brand
import com.a42r.scooterparking.data.Report
import com.a42r.scooterparking.data.ReportStatus
import com.a42r.scooterparking.data.SendMode
import com.a42r.scooterparking.data.ViolationType
import com.a42r.scooterparking.domain.AiFields
import com.a42r.scooterparking.domain.AiKeyGate
import com.a42r.scooterparking.domain.AiFailure
import com.a42r.scooterparking.domain.AiFailureKind
import com.a42r.scooterparking.domain.AiLimits
import com.a42r.scooterparking.domain.AiMerge
import com.a42r.scooterparking.domain.AiReading
import com.a42r.scooterparking.domain.AiSuggestion
import com.a42r.scooterparking.domain.Analysis
import com.a42r.scooterparking.domain.App
import com.a42r.scooterparking.domain.BestFix
import com.a42r.scooterparking.domain.DeviceAnalyzer
import com.a42r.scooterparking.domain.DeviceDraft
import com.a42r.scooterparking.domain.DraftKind
import com.a42r.scooterparking.domain.DraftNotifier
import com.a42r.scooterparking.domain.DraftSnapshot
import com.a42r.scooterparking.domain.Fix
import com.a42r.scooterparking.domain.GmailSender
import com.a42r.scooterparking.domain.IdRead
import com.a42r.scooterparking.domain.KeyDisabled
import com.a42r.scooterparking.domain.LocationStatus
import com.a42r.scooterparking.domain.PhotoPrivacy
import com.a42r.scooterparking.domain.PhotoSelection
import com.a42r.scooterparking.domain.PhotoStore
import com.a42r.scooterparking.domain.Place
import com.a42r.scooterparking.domain.PlacesClient
import com.a42r.scooterparking.domain.ReportField
import com.a42r.scooterparking.domain.ReporterProfile
import com.a42r.scooterparking.domain.ShotCheck
import com.a42r.scooterparking.domain.SiteApi
import com.a42r.scooterparking.domain.NormBox
import com.a42r.scooterparking.domain.OpenRouterAnalyzer
import com.a42r.scooterparking.ui.wizard.PhotoSource
import com.a42r.scooterparking.ui.wizard.WizardIssue
import com.a42r.scooterparking.ui.wizard.WizardFlow
import com.a42r.scooterparking.ui.wizard.WizardStep
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * The app's one view model. Navigation is state, not a back stack of destinations: [UiState.screen]
 * says which screen shows, and the report being written lives in the same state.
 */
class ReportViewModel(application: Application) : AndroidViewModel(application) {

    val app: App = App.init(application)

    /** Writable state; the ReportViewModel* pieces and the send flow update it too. */
    val _state = MutableStateFlow(UiState(reportDirId = newDirId(), hasAiKey = hasKey(), keyDisabled = app.securePrefs.keyDisabled))
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** Every saved report, newest first. */
    val history: StateFlow<List<Report>> =
        app.db.observeAll().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Drafts stay on this phone while nobody is signed in. */
    val draftsLocalOnly: Boolean get() = !CloudAuth.isSignedIn(app.appContext)

    var sending: Boolean
        get() = _state.value.sending
        set(value) = setSending(value)

    /** The reference reserved for the report being written; made on first use. */
    var pendingRef: String? = null

    /** Files left out of a multi-report hand-off, purged once the last report has gone. */
    var queuedExcluded: List<File> = emptyList()

    /** The best location fix seen for this report. */
    var bestFix: Fix? = null

    /** The details as this phone and the account last agreed on them, the base of the two-way profile sync; null until paired. */
    var profileBase: ProfileFields? = null

    /** Address search for the location picker. */
    val places: PlacesClient = PlacesClient(Geocoder(application, Locale.getDefault()))

    private val backStack = ArrayDeque<Screen>()
    private var analysisJob: Job? = null
    private var recheckJob: Job? = null
    /** The AI-or-manual choice [rememberWizardChoices] keeps for the next report. */
    private var keptWizardAi = true
    private var locationJob: Job? = null

    enum class Screen { Capture, Analyzing, Confirm, List, Detail, Map, About, AiSettings, Operators, Done }

    data class PreparedPhotos(val files: List<File>, val excluded: List<File>)

    data class FailedSend(val reports: List<Report>, val excluded: List<File>)

    data class UiState(
        // Flow and screen.
        val screen: Screen = Screen.Capture,
        val wizardMode: Boolean = true,
        val wizardStep: WizardStep = WizardStep.PHOTOS,
        val wizardAi: Boolean = true,
        val manualEntry: Boolean = false,
        val cameraRequest: Boolean = false,
        val lastPhotoSource: String? = null,
        val reportDirId: String = "",
        val draftReportId: Long? = null,
        val drafts: List<Report> = emptyList(),
        val transientError: String? = null,
        val doneMessage: String = "",
        val hrefStart: String = "",
        val hrefEnd: String = "",
        val submitOffPort: Boolean = false,
        val selectedReportId: Long? = null,
        // Photos.
        val photoFiles: List<File> = emptyList(),
        val includedPhotos: List<File> = emptyList(),
        val replacing: File? = null,
        val privacy: Map<String, PhotoPrivacy> = emptyMap(),
        val redactionFailed: Set<String> = emptySet(),
        val privacyWarnings: List<String> = emptyList(),
        val idPhoto: String? = null,
        val logoPhoto: String? = null,
        val problemPhoto: String? = null,
        val idBox: NormBox? = null,
        val idBoxes: Map<String, NormBox> = emptyMap(),
        // The ID fix on one photo: a find or read in flight, its outcome and the box it found.
        val idFixBusy: Boolean = false,
        val idFixResult: IdRead? = null,
        val idFixBox: NormBox? = null,
        val photoChoice: Map<String, Boolean> = emptyMap(),
        // AI.
        val aiCheck: AiFields? = null,
        val aiUnavailable: String? = null,
        val analyzing: Boolean = false,
        val analysedPhotos: List<String>? = null,
        val analysedBy: String? = null,
        val analysedByFallback: Boolean = false,
        val analysisJson: String? = null,
        val aiSuggestions: List<AiSuggestion> = emptyList(),
        val aiUpdated: List<String> = emptyList(),
        val reanalyzing: Boolean = false,
        val idPassPending: Boolean = false,
        val hasAiKey: Boolean = false,
        val keyDisabled: KeyDisabled? = null,
        val shotCheck: ShotCheck? = null,
        val shotChecking: Boolean = false,
        val coachAnalysed: List<String>? = null,
        val userEdited: Set<ReportField> = emptySet(),
        val aiUse: AiLimits.Use = AiLimits.Use(),
        // The report.
        val brandText: String = "",
        val brandConfirmed: Boolean = false,
        val deviceId: String = "",
        val otherOperator: Boolean = false,
        val otherOperatorEmail: String = "",
        val primaryDevice: DeviceDraft = DeviceDraft(),
        val devices: List<DeviceDraft> = emptyList(),
        val moreDevices: Int = 0,
        val multiDevice: Boolean = false,
        val multiDeviceOn: Boolean = false,
        val multiDeviceUserSet: Boolean = false,
        val aiDistinctIds: Int = 0,
        val aiFoundMultiple: Boolean = false,
        val violations: Set<ViolationType> = emptySet(),
        val issues: List<WizardIssue> = emptyList(),
        val notes: String = "",
        val urgent: Boolean = false,
        val observedAt: Long? = null,
        // Location.
        val fix: Fix? = null,
        val locationUserSet: Boolean = false,
        val place: Place = Place(),
        val locationStatus: LocationStatus = LocationStatus.IDLE,
        val locationFromPhoto: Boolean = false,
        val photoMetaNote: String? = null,
        val gpsStatus: String? = null,
        val suggestedAddress: String = "",
        val includeLatLng: Boolean = true,
        val includeLandmark: Boolean = false,
        val includeAddress: Boolean = true,
        val rememberLandmark: Boolean = false,
        val phoneIncluded: Boolean = false,
        // Sender.
        val shareContact: Boolean = false,
        val profile: ReporterProfile = ReporterProfile(),
        val senderName: String = "",
        val senderEmail: String = "",
        val senderPhone: String = "",
        val emailMethod: String = "mailapp",
        val effectiveRecordOnWebsite: Boolean = false,
        val recordFallbackNote: String? = null,
        // Drafts and sending.
        val draftKind: DraftKind? = null,
        val draftTime: Long? = null,
        val draftSavedAt: Long? = null,
        val staleAcknowledged: Boolean = false,
        val savingDraft: Boolean = false,
        val sending: Boolean = false,
        val dupChecking: Boolean = false,
        val mailFallbackMsgId: Long? = null,
        val handoffQueue: List<Long> = emptyList(),
        val handoffTotal: Int = 0,
        // Account.
        val account: AccountProfile? = null,
        val accountSyncNote: String? = null,
        val cloudConfigured: Boolean = false,
        val signedIn: Boolean = false,
        val signInSheetOpen: Boolean = false,
        val profileConflict: AccountProfile? = null,
    )

    init {
        // The cloud flag, mail method and saved profile are loaded before the account state is
        // refreshed.
        _state.update {
            it.copy(cloudConfigured = CloudAuth.isConfigured(app.appContext), emailMethod = app.securePrefs.emailMethod)
                .withProfile(app.securePrefs.reporterProfile)
        }
        refreshAccountState()
        viewModelScope.launch {
            // Any change in the number of drafts reloads the whole draft list.
            app.db.observeDraftCount().collect { refreshDrafts() }
        }
    }

    private fun newDirId(): String = UUID.randomUUID().toString()

    private fun hasKey(): Boolean = !app.securePrefs.openRouterKey.isNullOrBlank()

    private suspend fun refreshDrafts() {
        val drafts = app.db.drafts()
        _state.update { it.copy(drafts = drafts) }
    }

    // ---- Navigation -------------------------------------------------------------------------

    private fun navigate(to: Screen) {
        val from = _state.value.screen
        // Reopening the current screen pushes nothing, so Back never lands on the same screen.
        if (from == to) return
        backStack.addLast(from)
        _state.update { it.copy(screen = to) }
    }

    /** Back to the screen this one was opened from; the wizard's first screen when there is none. */
    fun goBack() {
        // With an empty stack Back goes to Capture, never nowhere.
        val to = backStack.removeLastOrNull() ?: Screen.Capture
        _state.update { it.copy(screen = to) }
    }

    /** To the start of the report being written. */
    fun goHome() {
        backStack.clear()
        // With manual entry chosen or an analysis in hand, the report's start is the Confirm
        // screen.
        _state.update { it.copy(screen = if (it.manualEntry || it.aiCheck != null) Screen.Confirm else Screen.Capture) }
    }

    /** The report went out: the Done screen shows [message], and the next report starts blank. */
    fun goDone(message: String) {
        // The reset replaces the whole state and defaults the screen to Capture, so it has to run
        // before Done is set, not after.
        resetForNextDraft(popList = true)
        _state.update { it.copy(screen = Screen.Done, doneMessage = message) }
    }

    fun goOperators() = navigate(Screen.Operators)

    fun goAiSettings() = navigate(Screen.AiSettings)

    fun openReportList() = navigate(Screen.List)

    /** The map of saved reports, opened from the history list. */
    fun openMap() = navigate(Screen.Map)

    /** The About page, opened from the history list. */
    fun openAbout() = navigate(Screen.About)

    fun backToList() {
        // Pops down to and including the List entry, so Back from the list returns to whatever the
        // list was opened from.
        while (backStack.isNotEmpty() && backStack.last() != Screen.List) backStack.removeLast()
        backStack.removeLastOrNull()
        _state.update { it.copy(screen = Screen.List, selectedReportId = null) }
    }

    fun open(report: Report) {
        _state.update { it.copy(selectedReportId = report.id) }
        navigate(Screen.Detail)
    }

    fun closeReport() = backToList()

    fun setWizardMode(on: Boolean) = _state.update { it.copy(wizardMode = on) }

    fun setWizardStep(step: WizardStep) = _state.update { it.copy(wizardStep = step) }

    fun setTransientError(message: String) = _state.update { it.copy(transientError = message) }

    fun dismissTransientError() = _state.update { it.copy(transientError = null) }

    // Another JVM name, since the [sending] property's setter already takes setSending(Z).
    @JvmName("updateSending")
    fun setSending(on: Boolean) = _state.update { it.copy(sending = on) }

    /** Starts a new, empty report; [popList] also forgets the screens it was opened from. */
    fun resetForNextDraft(popList: Boolean = false) {
        // Pending location and analysis results would otherwise land on the fresh report.
        analysisJob?.cancel()
        locationJob?.cancel()
        if (popList) backStack.clear()
        pendingRef = null
        bestFix = null
        val keep = _state.value
        // Only the fields listed here survive into the next report; everything else goes back to
        // its default. The AI choice comes from keptWizardAi, not from the outgoing state.
        _state.value = UiState(
            reportDirId = newDirId(),
            wizardMode = keep.wizardMode,
            wizardAi = keptWizardAi,
            lastPhotoSource = keep.lastPhotoSource,
            drafts = keep.drafts,
            hasAiKey = hasKey(),
            keyDisabled = app.securePrefs.keyDisabled,
            emailMethod = keep.emailMethod,
            effectiveRecordOnWebsite = keep.effectiveRecordOnWebsite,
            recordFallbackNote = keep.recordFallbackNote,
            account = keep.account,
            cloudConfigured = keep.cloudConfigured,
            signedIn = keep.signedIn,
        ).withProfile(keep.profile)
    }

    /** Throws the photos away and starts over on the photos step. */
    fun startBlank() {
        // The file list is read before the reset empties it. Each delete runs on IO after the new
        // report has started.
        _state.value.photoFiles.forEach { f -> viewModelScope.launch(Dispatchers.IO) { ReportViewModelRemovePhoto(f)() } }
        resetForNextDraft()
    }

    fun cancelManual() = _state.update { it.copy(manualEntry = false, screen = Screen.Capture, wizardStep = WizardStep.PHOTOS) }

    /** Opens a stored draft where it was left. */
    fun resumeDraft(report: Report) {
        val snap = DraftSnapshot.fromJson(report.draftJson)
        val files = photoFiles(report)
        val analysis = report.analysisJson.takeIf { it.isNotBlank() }?.let {
            OpenRouterAnalyzer.parseContent(it, files.size)
        }
        // The draft and its analysis are read before the reset, which gives a new folder id. The
        // update below then puts back the draft's own folder: the snapshot's, else the first
        // photo's parent, else the new one.
        resetForNextDraft(popList = true)
        // A position is restored only when both latitude and longitude were stored.
        val fix = report.lat?.let { lat -> report.lng?.let { lng -> Fix(lat, lng, report.accuracyM, report.createdAt) } }
        bestFix = fix
        // Text fields prefer the snapshot when it is not blank, then the parsed analysis, then the
        // stored report columns. A photo with no stored choice counts as included, and violation
        // names that no longer match a ViolationType are dropped.
        _state.update {
            it.copy(
                reportDirId = snap?.reportDirId ?: files.firstOrNull()?.parentFile?.name ?: it.reportDirId,
                draftReportId = report.id,
                draftKind = snap?.kind,
                draftTime = report.createdAt,
                draftSavedAt = report.aiDraftedAt ?: report.createdAt,
                photoFiles = files,
                includedPhotos = files.filter { f -> snap?.photoChoice?.get(f.absolutePath) != false },
                photoChoice = snap?.photoChoice.orEmpty(),
                brandText = snap?.brandText?.ifBlank { null } ?: analysis?.brand ?: report.brand.orEmpty(),
                deviceId = snap?.deviceId?.ifBlank { null } ?: analysis?.deviceId ?: report.deviceId.orEmpty(),
                otherOperator = snap?.otherOperator ?: false,
                otherOperatorEmail = snap?.otherOperatorEmail.orEmpty(),
                // The problems as the user left them; the analysis adds its own only to a draft saved before it was read.
                violations = (snap?.violations.orEmpty().mapNotNull { v -> ViolationType.entries.find { t -> t.name == v } } +
                    analysis?.takeIf { report.aiResolvedAt != null }?.violations.orEmpty().map { v -> v.type }).toSet(),
                notes = snap?.notes?.ifBlank { null } ?: analysis?.notes.orEmpty(),
                urgent = snap?.urgent == true || report.urgent,
                devices = snap?.devices.orEmpty(),
                moreDevices = snap?.moreDevices ?: 0,
                multiDevice = snap?.multiDeviceOn == true,
                multiDeviceOn = snap?.multiDeviceOn == true,
                multiDeviceUserSet = snap?.multiDeviceUserSet == true,
                aiCheck = analysis?.let(::aiFieldsOf),
                analysisJson = report.analysisJson.ifBlank { null },
                analysedBy = report.aiModel.ifBlank { null },
                analysedPhotos = analysis?.let { files.map { f -> f.absolutePath } },
                fix = fix,
                place = Place(report.addressRoad, report.addressCity, report.addressState, report.addressCounty),
                locationStatus = if (fix != null) LocationStatus.ADDRESS else LocationStatus.IDLE,
                manualEntry = analysis == null,
                screen = Screen.Confirm,
                wizardStep = if (analysis != null) WizardStep.ANALYSE else WizardStep.LOCATION,
            )
        }
    }

    /** Opens the draft a "draft ready" notification points at; false when there is no such report. */
    fun openDraft(id: Long) {
        viewModelScope.launch {
            // When no report loads, nothing changes on screen.
            val report = withContext(Dispatchers.IO) { openDraftLoad(this@ReportViewModel, id) } ?: return@launch
            resumeDraft(report)
        }
    }

    fun deleteReport(report: Report) {
        viewModelScope.launch(Dispatchers.IO) {
            app.db.delete(report.id)
            DraftNotifier.cancel(app.appContext, report.id)
            // A purged report's photos are its copies under send/ (or blurred/): their report folder goes.
            photoFiles(report).mapNotNull { PhotoStore.reportDirOf(it) }.distinct()
                .filter { it.parentFile?.canonicalFile == app.photoStore.photosRoot.canonicalFile }
                .forEach { app.photoStore.delete(it.name) }
        }
        // This runs at once and does not wait for the delete on IO.
        if (_state.value.selectedReportId == report.id) backToList()
    }

    fun signOut() {
        viewModelScope.launch {
            // A sign-out that throws still clears the account here.
            runCatching { CloudAuth.signOut(app.appContext) }
            _state.update { it.copy(account = null) }
            refreshAccountState()
        }
    }

    // ---- Photos -----------------------------------------------------------------------------

    fun photoFiles(report: Report): List<File> = runCatching {
        // A malformed photo list gives no photos rather than throwing.
        val a = JSONArray(report.photosJson)
        (0 until a.length()).map { File(a.getString(it)) }
    }.getOrDefault(emptyList())

    fun newCaptureFile(): File = app.photoStore.newCapture(_state.value.reportDirId)

    /** The system camera wrote [file]; an empty file means the user backed out. */
    fun addCameraPhotoResult(file: File) {
        // A zero-length or missing file means the camera was cancelled: it is deleted and any
        // pending replace is dropped.
        if (file.isFile && file.length() > 0) addPhoto(file, null) else {
            file.delete()
            cancelReplace()
        }
    }

    /** Copies gallery picks into the report's folder. */
    fun addPickedImages(uris: List<Uri>) {
        viewModelScope.launch {
            for (uri in uris) {
                val dest = withContext(Dispatchers.IO) {
                    // The folder id is read for each pick, and picks are copied one at a time in
                    // their given order. A pick that fails to copy shows an error without stopping
                    // the rest.
                    val dir = File(app.photoStore.photosRoot, _state.value.reportDirId).apply { mkdirs() }
                    val f = File(dir, "picked_${UUID.randomUUID().toString().take(8)}.jpg")
                    runCatching { app.photoStore.copy(uri, f); f }.getOrNull()
                }
                if (dest == null) setTransientError("That picture couldn't be read.") else addPhoto(dest, null)
            }
        }
    }

    /** Adds [file], or puts it in place of the photo being replaced; [fix] is where it was taken. */
    fun addPhoto(file: File, fix: Fix?) {
        val meta = app.photoStore.photoMeta(file)
        // The replace target is read before the update and cleared in it, so each capture replaces
        // at most one photo.
        val old = _state.value.replacing
        _state.update { s ->
            val files = if (old != null && old in s.photoFiles) s.photoFiles.map { if (it == old) file else it }
            else s.photoFiles + file
            val included = if (old != null && old in s.includedPhotos) s.includedPhotos.map { if (it == old) file else it }
            else s.includedPhotos + file
            // observedAt keeps the first time it was given; later photos do not move it.
            s.copy(photoFiles = files, includedPhotos = included, replacing = null, observedAt = s.observedAt ?: meta.takenAt)
        }
        // The old file is deleted only after the state no longer refers to it.
        if (old != null) viewModelScope.launch(Dispatchers.IO) { ReportViewModelRemovePhoto(old)() }
        // A missing capture time makes the fix time 0.
        val photoFix = fix ?: meta.lat?.let { lat -> meta.lng?.let { lng -> Fix(lat, lng, null, meta.takenAt ?: 0L) } }
        // The photo's position is only used when the user set none and no fix exists yet.
        if (photoFix != null && !_state.value.locationUserSet && _state.value.fix == null) {
            _state.update { it.copy(fix = photoFix, locationFromPhoto = true, photoMetaNote = "Location taken from the photo.") }
            lookUpPlace(photoFix)
        }
    }

    fun expectReplace(file: File) = _state.update { it.copy(replacing = file) }

    fun cancelReplace() = _state.update { it.copy(replacing = null) }

    fun notePhotoSource(source: PhotoSource) = _state.update { it.copy(lastPhotoSource = source.stored) }

    fun consumeCameraRequest() = _state.update { it.copy(cameraRequest = false) }

    /** Removes [file] from the report and deletes it. */
    fun removePhoto(file: File) {
        forgetPhoto(file)
        viewModelScope.launch(Dispatchers.IO) { ReportViewModelRemovePhoto(file)() }
    }

    /** Removes [file] from the report, leaving the file itself alone. */
    fun forgetPhoto(file: File) = _state.update { s ->
        val path = file.absolutePath
        s.copy(
            photoFiles = s.photoFiles - file,
            includedPhotos = s.includedPhotos - file,
            privacy = s.privacy - path,
            idPhoto = s.idPhoto?.takeIf { it != path },
            logoPhoto = s.logoPhoto?.takeIf { it != path },
            problemPhoto = s.problemPhoto?.takeIf { it != path },
            idBoxes = s.idBoxes - path,
        )
    }

    // ---- Location ---------------------------------------------------------------------------

    /** Watches the location until a good fix arrives. */
    fun startLocationWatch() {
        locationJob?.cancel()
        // An existing fix keeps its status; only a missing one shows FINDING.
        _state.update { if (it.fix == null) it.copy(locationStatus = LocationStatus.FINDING) else it }
        locationJob = viewModelScope.launch { ReportViewModelStartLocationWatch(_state.value.fix, this@ReportViewModel)() }
    }

    /** Looks for a fix now; [force] also replaces a location the user or a photo set. */
    fun refreshFix(force: Boolean = false) {
        // A forced refresh lets the next fix replace one the user or a photo set.
        if (force) _state.update { it.copy(locationUserSet = false, locationFromPhoto = false) }
        if (!requestFineLocation()) {
            // Without permission, a missing fix shows NO_FIX and no watch starts.
            _state.update { if (it.fix == null) it.copy(locationStatus = LocationStatus.NO_FIX) else it }
            return
        }
        startLocationWatch()
    }

    /** A background fix replaces the current one only when [BestFix] says it is better. */
    fun offerFix(fix: Fix) {
        val s = _state.value
        val now = System.currentTimeMillis()
        // The first fix is always taken (bestFix null); after that only one BestFix rates better.
        // bestFix is tracked even when the next check keeps it off the screen, so it stays the
        // reference for later fixes.
        if (!BestFix.better(bestFix, fix, now) && bestFix != null) return
        bestFix = fix
        // A fix the user or a photo set is not overwritten by a background fix unless BestFix
        // allows it.
        if (!BestFix.backgroundMayApply(s.locationUserSet, s.locationFromPhoto, s.fix, fix, now)) return
        _state.update { it.copy(fix = fix, locationStatus = LocationStatus.FINDING) }
        lookUpPlace(fix)
    }

    /** The user moved the pin. */
    fun adjustLocation(lat: Double, lng: Double) {
        val fix = Fix(lat, lng, null, System.currentTimeMillis())
        _state.update { it.copy(fix = fix, locationUserSet = true, locationFromPhoto = false) }
        lookUpPlace(fix)
    }

    /** The user picked an address from the search. */
    fun setLocationFromSearch(lat: Double, lng: Double, place: Place) = _state.update {
        it.copy(
            fix = Fix(lat, lng, null, System.currentTimeMillis()), place = place, locationUserSet = true,
            locationFromPhoto = false, locationStatus = LocationStatus.ADDRESS,
        )
    }

    /** One fix now, offered like any other. */
    suspend fun locateNow(): Fix? {
        // Without permission no fix is requested and null is returned.
        if (!requestFineLocation()) return null
        return app.location.requestFix()?.also { offerFix(it) }
    }

    /** Whether the app may read the precise location (MainActivity asks for it). */
    fun requestFineLocation(): Boolean =
        ContextCompat.checkSelfPermission(app.appContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    fun loadPlace(fix: Fix): Place = app.location.reverseGeocode(fix)

    private fun lookUpPlace(fix: Fix) {
        viewModelScope.launch {
            val place = withContext(Dispatchers.IO) { runCatching { loadPlace(fix) }.getOrNull() }
            _state.update { s ->
                if (s.fix != fix) s
                else if (place == null || place.line().isBlank()) s.copy(locationStatus = LocationStatus.NO_ADDRESS)
                else s.copy(place = place, locationStatus = LocationStatus.ADDRESS)
            }
        }
    }

    // ---- Operator and vehicle ID (the rest in ReportViewModelDetails) -----------------------

    /** The operator of the newest report that names one, or null. */
    fun lastOperator(): String? = history.value.firstOrNull { !it.brand.isNullOrBlank() }?.brand

    /**
     * Sets the operator to [name]; [selected] marks it as the user's own choice, while a prefill
     * (false) leaves it open to confirm.
     */
    fun setBrand(name: String, selected: Boolean = true) = _state.update {
        // A prefill always clears the confirmation; a user selection keeps whatever confirmation
        // there already was. Choosing a listed operator also drops any "other operator" email.
        it.copy(
            brandText = name,
            otherOperator = false,
            otherOperatorEmail = "",
            brandConfirmed = selected && it.brandConfirmed,
            userEdited = if (selected) it.userEdited + ReportField.OPERATOR else it.userEdited,
        )
    }

    /** The brand of the report's operator (single-device form), or null. */
    fun currentBrand(): Brand? = _state.value.let { brandFor(it.brandText, it.otherOperator, it.otherOperatorEmail) }

    /** Switches off the devices the duplicate check found already reported, each with the reason. */
    fun switchOffReported(duplicates: List<DuplicateMatch>) {
        for (dup in duplicates) updateDevice(dup.device, SwitchOffNoteUpdate(SiteApi.note(dup.result)))
    }

    /** Forgets the ID fix in progress; an answer still on its way is dropped. */
    fun clearIdFix() = _state.update { it.copy(idFixBusy = false, idFixResult = null, idFixBox = null) }

    // ---- AI ---------------------------------------------------------------------------------

    /** An OpenRouter key is set, so AI analysis can run. */
    fun aiReady(state: UiState = _state.value): Boolean = state.hasAiKey

    /** Why AI can't run on [photos] now, or null when it can. */
    fun aiUnavailableReason(state: UiState, photos: List<String>): String? =
        WizardFlow.aiUnavailableReason(
            aiReady(state), state.keyDisabled?.problem?.banner, AiLimits.check(state.aiUse, photos),
        )

    /** Reads the key and its gate again, after the AI settings changed them. */
    fun refreshAiKey() = _state.update { it.copy(hasAiKey = hasKey(), keyDisabled = app.securePrefs.keyDisabled) }

    /** Analyse the photos with AI. */
    fun chooseAnalyse() {
        _state.update { it.copy(wizardAi = true, manualEntry = false) }
        analyzeSelected()
    }

    /** Fill the report in by hand. */
    fun chooseManual() {
        analysisJob?.cancel()
        _state.update { it.copy(wizardAi = false, manualEntry = true, analyzing = false, screen = Screen.Confirm) }
    }

    fun cancelAnalysis() {
        analysisJob?.cancel()
        recheckJob?.cancel()
        _state.update { it.copy(analyzing = false, screen = Screen.Capture, wizardStep = WizardStep.PHOTOS) }
    }

    /** Runs the analysis on the included photos and fills the report from it. */
    fun analyzeSelected() {
        val s = _state.value
        // With no photo marked included, all photos are analysed.
        val photos = s.includedPhotos.ifEmpty { s.photoFiles }
        // The limit check looks at no more than MAX_CANDIDATES photos.
        val reason = aiUnavailableReason(s, photos.take(PhotoSelection.MAX_CANDIDATES).map { it.absolutePath })
        // The Analyzing screen opens even when AI can't run, and shows the reason there.
        _state.update { it.copy(screen = Screen.Analyzing, analyzing = reason == null, aiUnavailable = reason) }
        if (reason != null) return
        analysisJob?.cancel()
        analysisJob = viewModelScope.launch {
            val model = app.securePrefs.aiModel
            // Fix and place are those from when the analysis started; later moves do not reach
            // this call.
            val a = analyzeSafely(app.analyzer(), photos, s.fix, s.place, model)
            applyAnalysis(a, photos, model)
        }
    }

    /** The analysis, or one that carries the failure instead of throwing. */
    suspend fun analyzeSafely(analyzer: DeviceAnalyzer, photos: List<File>, fix: Fix?, place: Place?, model: String): Analysis =
        try {
            // A null reply from the analyzer counts as BAD_REPLY.
            analyzer.analyze(photos, fix, place) ?: Analysis(failure = AiFailure(AiFailureKind.BAD_REPLY, model = model))
        } catch (e: CancellationException) {
            // A cancelled analysis must stop rather than end as a failure that would then be
            // applied to the state.
            throw e
        } catch (e: Exception) {
            // Any other exception becomes a NETWORK failure carrying its message, so the caller
            // only has to handle one Analysis shape.
            Analysis(failure = AiFailure(AiFailureKind.NETWORK, message = e.message.orEmpty(), model = model))
        }

    /** The key gate after the AI call that gave [a] ([AiKeyGate.afterCall]), stored when it changed. */
    private fun gateAfter(a: Analysis): KeyDisabled? {
        val gate = AiKeyGate.afterCall(app.securePrefs.keyDisabled, a.failure, System.currentTimeMillis(), a.fromAi)
        // Preferences are written only when the gate actually changed.
        if (gate != app.securePrefs.keyDisabled) app.securePrefs.keyDisabled = gate
        return gate
    }

    private fun applyAnalysis(a: Analysis, photos: List<File>, model: String) {
        val failure = a.failure
        val gate = gateAfter(a)
        val paths = photos.map { it.absolutePath }
        _state.update { s ->
            val used = AiLimits.charge(s.aiUse, paths)
            if (failure != null || !a.fromAi) {
                s.copy(analyzing = false, aiUnavailable = failure?.describe() ?: "The AI couldn't read these photos.", keyDisabled = gate, aiUse = used)
            } else {
                // Fields listed in userEdited keep the user's values. Notes are only filled when
                // blank, and urgent can only be switched on here.
                s.copy(
                    analyzing = false,
                    aiUnavailable = null,
                    screen = Screen.Confirm,
                    wizardStep = WizardStep.ANALYSE,
                    aiCheck = aiFieldsOf(a),
                    analysisJson = a.rawContent,
                    analysedBy = a.modelUsed ?: model,
                    analysedPhotos = paths,
                    privacy = privacyAfterScan(s.privacy, paths, a.photoPrivacy),
                    brandText = if (ReportField.OPERATOR in s.userEdited) s.brandText else a.brand.orEmpty(),
                    deviceId = if (ReportField.DEVICE_ID in s.userEdited) s.deviceId else a.deviceId.orEmpty(),
                    violations = if (ReportField.REASONS in s.userEdited) s.violations else a.violations.map { it.type }.toSet(),
                    notes = s.notes.ifBlank { a.notes },
                    urgent = s.urgent || a.urgent,
                    idBoxes = a.idBoxes.mapNotNull { (i, box) -> photos.getOrNull(i)?.let { it.absolutePath to box } }.toMap(),
                    idPhoto = a.idPhoto?.let { photos.getOrNull(it)?.absolutePath },
                    logoPhoto = taggedPhoto(a, photos, "OPERATOR_LOGO"),
                    problemPhoto = taggedPhoto(a, photos, "OBSTRUCTION"),
                    keyDisabled = gate,
                    aiUse = used,
                    devices = if (a.devices.size > 1) a.devices.map(MergeAnalysisExtrasMapper(this)) else s.devices,
                    moreDevices = a.moreDevices,
                    aiDistinctIds = a.devices.mapNotNull { it.deviceId }.distinct().size,
                    aiFoundMultiple = a.devices.size > 1,
                    multiDevice = if (s.multiDeviceUserSet) s.multiDevice else a.devices.size > 1,
                    multiDeviceOn = if (s.multiDeviceUserSet) s.multiDeviceOn else a.devices.size > 1,
                    shotCheck = ShotCheck.from(a),
                    coachAnalysed = paths,
                    idPassPending = !a.idPassDone,
                )
            }
        }
        // The combined call's ID pass did not run through: it is tried once more on its own,
        // while the summary shows the ID as being checked.
        if (failure == null && a.fromAi && !a.idPassDone) analysisJob = viewModelScope.launch {
            // Assigned to analysisJob, so a new analysis or cancelAnalysis also cancels this pass.
            val done = StartIdPassAnalysis(this@ReportViewModel, photos)(a)
            _state.update { s ->
                if (s.analysedPhotos != paths) s
                else s.copy(
                    idPassPending = false,
                    idBoxes = s.idBoxes + done.idBoxes.mapNotNull { (i, box) -> photos.getOrNull(i)?.let { it.absolutePath to box } },
                    idPhoto = s.idPhoto ?: done.idPhoto?.let { photos.getOrNull(it)?.absolutePath },
                    analysisJson = done.rawContent ?: s.analysisJson,
                )
            }
        }
    }

    /**
     * Runs the AI again on the report's photos and merges what it reads with the report, keeping
     * what the user set by hand ([AiMerge]); what changed shows as "Updated", a diverging reading
     * of a field the user set as a suggestion.
     */
    fun reanalyze() {
        val s = _state.value
        val photos = s.includedPhotos.ifEmpty { s.photoFiles }
        val reason = aiUnavailableReason(s, photos.take(PhotoSelection.MAX_CANDIDATES).map { it.absolutePath })
        // A recheck that can't run shows only an error; the screen and the report stay as they
        // are.
        if (reason != null) {
            setTransientError(reason)
            return
        }
        _state.update { it.copy(reanalyzing = true, aiUpdated = emptyList()) }
        recheckJob?.cancel()
        recheckJob = viewModelScope.launch {
            val a = ReportViewModelReanalyzeFetched(this@ReportViewModel, photos, s)()
            applyRecheck(a, photos, app.securePrefs.aiModel)
        }
    }

    private fun applyRecheck(a: Analysis, photos: List<File>, model: String) {
        val failure = a.failure
        val gate = gateAfter(a)
        val paths = photos.map { it.absolutePath }
        _state.update { s ->
            val used = AiLimits.charge(s.aiUse, paths)
            // A failed recheck leaves the report untouched and only reports the error.
            if (failure != null || !a.fromAi) {
                return@update s.copy(
                    reanalyzing = false, keyDisabled = gate, aiUse = used,
                    transientError = failure?.describe() ?: "The AI couldn't read these photos.",
                )
            }
            // The report as it stands now; confidences come from the last AI check, or 0 when
            // there was none.
            val cur = AiFields(
                operator = s.brandText, operatorConfidence = s.aiCheck?.operatorConfidence ?: 0f,
                deviceId = s.deviceId, deviceIdConfidence = s.aiCheck?.deviceIdConfidence ?: 0f,
                reasons = s.violations, aiReasonCount = s.aiCheck?.aiReasonCount ?: 0,
                notes = s.notes, urgent = s.urgent,
            )
            val reading = AiReading(
                a.brand, a.brandConfidence, a.deviceId, a.deviceIdConfidence,
                a.violations.map { it.type }.toSet(), a.notes, a.urgent,
            )
            // AiMerge keeps what the user edited and reports changed fields and diverging readings
            // separately.
            val merged = AiMerge.recheck(cur, reading, s.userEdited)
            val f = merged.fields
            s.copy(
                reanalyzing = false,
                screen = Screen.Confirm,
                brandText = f.operator,
                deviceId = f.deviceId,
                violations = f.reasons,
                notes = f.notes,
                urgent = f.urgent,
                aiCheck = f.copy(urgentReason = a.urgentReason, problemConfidence = a.violations.maxOfOrNull { it.confidence }),
                aiUpdated = merged.changed.map { it.label },
                aiSuggestions = merged.suggestions,
                analysisJson = a.rawContent,
                analysedBy = a.modelUsed ?: model,
                analysedPhotos = paths,
                idBoxes = s.idBoxes + a.idBoxes.mapNotNull { (i, box) -> photos.getOrNull(i)?.let { it.absolutePath to box } },
                shotCheck = ShotCheck.from(a),
                coachAnalysed = paths,
                keyDisabled = gate,
                aiUse = used,
            )
        }
    }

    /** Keeps this report's AI-or-manual choice for the next one, before the report leaves. */
    fun rememberWizardChoices() {
        // Read by resetForNextDraft, so it must be called before the report is reset.
        keptWizardAi = _state.value.wizardAi
    }

    /** The first of [photos] whose assessment in [a] is useful for [tag] ("operator logo" reads as OPERATOR_LOGO), or null. */
    private fun taggedPhoto(a: Analysis, photos: List<File>, tag: String): String? =
        a.photoAssessments.firstOrNull { p -> p.usefulFor.any { it.trim().uppercase().replace(' ', '_') == tag } }
            ?.let { photos.getOrNull(it.index)?.absolutePath }

    private fun aiFieldsOf(a: Analysis) = AiFields(
        operator = a.brand.orEmpty(),
        operatorConfidence = a.brandConfidence,
        deviceId = a.deviceId.orEmpty(),
        deviceIdConfidence = a.deviceIdConfidence,
        reasons = a.violations.map { it.type }.toSet(),
        aiReasonCount = a.violations.size,
        notes = a.notes,
        urgent = a.urgent,
        urgentReason = a.urgentReason,
        problemConfidence = a.violations.maxOfOrNull { it.confidence },
    )

    // ---- Sending ----------------------------------------------------------------------------

    /** The reports a failed Gmail send left unsent; the mail-app retry ([sendReport]) sends them as they are. */
    private var failedSend: FailedSend? = null

    /**
     * Hands the report to the phone's mail app ([performSendReport]); after a failed Gmail send, the
     * reports it left unsent go instead. [onResult] gets the first report's status and a message.
     */
    fun sendReport(onResult: (ReportStatus?, String) -> Unit) {
        val st = _state.value
        // The batch a failed Gmail send left is taken once and cleared before the send starts, so
        // a second tap, or a send after this one throws, handles the current report rather than
        // that batch again.
        val retry = failedSend
        failedSend = null
        setSending(true)
        viewModelScope.launch {
            try {
                performSendReport(retry, st.reportDirId, st, onResult)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Preparation failed before any hand-off: sending is cleared and the reason is
                // shown.
                setSending(false)
                setTransientError("The report couldn't be prepared: ${e.message}")
            }
        }
    }

    /**
     * Sends every report of this one (one per operator) through the Gmail API with [token], then
     * tells [onResult] whether all went and what to show. A failure keeps the unsent reports for
     * the mail-app retry.
     */
    fun sendViaGmail(token: String, onResult: (Boolean, String) -> Unit) {
        val st = _state.value
        val dirId = st.reportDirId
        setSending(true)
        viewModelScope.launch {
            // Blocked preparations stop here before anything is stored or sent.
            val prep = withContext(Dispatchers.IO) { preparedForGmail(st) }
            if (blockedSend(prep)) return@launch
            val map = renderMap(st)
            // Reports are stored before the first send, so a failure part way still leaves every
            // report on record.
            val reports = persistAll(buildReports(SendMode.AUTO_SEND_GMAIL, prep, mapRendered = map != null))
            writeMaps(dirId, reports, map)
            val copies = withContext(Dispatchers.IO) { copiesForGmail(dirId, prep) }
            val sent = mutableListOf<Report>()
            try {
                for (r in reports) {
                    val mail = assembleEmail(dirId, r, copies, "gmail")
                    val out = GmailSender.send(token, r.recipient, r.subject, mail.body, mail.files)
                    // Each report is finished with the body actually mailed and Gmail's message
                    // id.
                    finishSend(r.copy(body = mail.body, providerMessageId = out.messageId), ReportStatus.SENT)
                    sent += r
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The exception came while sending reports[sent.size], so that report and every
                // one after it count as unsent. Only the first is marked SEND_FAILED; the rest
                // keep the state persistAll gave them until the mail-app retry takes them.
                val unsent = reports.drop(sent.size)
                finishSend(unsent.first(), ReportStatus.SEND_FAILED)
                failedSend = FailedSend(unsent, prep.excluded)
                setSending(false)
                onResult(false, describeGmailError(e))
                return@launch
            }
            // Left-out files are deleted only once every report has gone; after a failure they
            // travel with failedSend.
            withContext(Dispatchers.IO) { deleteExcludedFiles(prep) }
            pushHostedStatus(sent.map { it.id })
            setSending(false)
            onResult(
                true,
                if (sent.size == 1) "Report ${sent[0].ref} sent to ${sent[0].recipient}."
                else "${sent.size} reports sent with Gmail, one to each operator.",
            )
        }
    }

    companion object {
        /** Everything left out of a send, from a retried hand-off and this preparation, once each. */
        fun excludedAfterHandOff(retried: List<File>?, prepared: List<File>?): List<File> =
            (retried.orEmpty() + prepared.orEmpty()).distinct()
    }
}
