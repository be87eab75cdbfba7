package com.a42r.scooterparking.cloud

import android.content.Context
import android.graphics.Bitmap
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.a42r.scooterparking.data.AppDatabase
import com.a42r.scooterparking.data.Report
import com.a42r.scooterparking.data.ReportStatus
import com.a42r.scooterparking.data.SendMode
import com.a42r.scooterparking.domain.DeviceDraft
import com.a42r.scooterparking.domain.DeviceMerge
import com.a42r.scooterparking.domain.PhotoExportNames
import com.a42r.scooterparking.domain.PhotoStore
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Mirror local reports to the account's cloud storage.
 *
 *  Opt-in only: nothing is uploaded unless cloud recording is on and the user is
 *  signed in. */
object CloudSync {

    /** Work tag and log tag of the cloud-sync pipeline. */
    const val TAG = "spc-cloud-sync"

    private val UPLOADABLE: Set<ReportStatus> = SignInGate.RECORDABLE
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var started = false

    /** Latest status line for Settings ("HH:mm · message"), or null. */
    private val _status = MutableStateFlow<String?>(null)
    val status: StateFlow<String?> = _status

    /** Ids enqueued this session, keyed to the fingerprint they were last enqueued at —
     *  an unchanged report is not enqueued twice, but one whose fingerprint changed is
     *  enqueued again. */
    private val queued = ConcurrentHashMap<Long, String>()

    /** Call once at app start: restore the status line and start watching reports. */
    fun start(context: Context) {
        // Guards against a second collector on the reports flow; the check and set are not atomic,
        // so callers should invoke this from one thread.
        if (started) return
        started = true
        val app = context.applicationContext
        _status.value = CloudPrefs(app).lastStatus
        scope.launch {
            AppDatabase.get(app).reportDao().observeAll().collect { reports ->
                enqueueChanged(app, reports)
            }
        }
    }

    /** Status, provider message id and send time — compared to what was acknowledged. */
    fun fingerprint(r: Report): String =
        "${r.status}|${r.providerMessageId ?: ""}|${r.sentAt ?: 0L}"

    /** Needs upload? Synced and unchanged → no. Edited since last sync → yes. Never
     *  synced → only if it meets the recording threshold. */
    fun needsSync(r: Report, prefs: CloudPrefs): Boolean {
        val fp = fingerprint(r)
        val synced = prefs.syncedFingerprint(r.id)
        // Matching the acknowledged fingerprint means the server already has this exact status,
        // message id and send time.
        if (synced == fp) return false
        // Any earlier sync means the user opted in for this report before, so an edit is uploaded
        // regardless of the recording threshold.
        if (synced != null) return true
        // The other gates are passed as true because canSync already checked recording and sign-in
        // before this is called; only status, send mode and creation time against opt-in decide
        // here.
        return SignInGate.shouldRecord(
            recordPref = true, signedIn = true, configured = true,
            status = r.status, sendMode = r.sendMode,
            createdAt = r.createdAt, optInAt = prefs.optInAt,
        )
    }

    /**
     * Sync requires recording on, cloud configuration present and a signed-in account; failing any
     * skips all enqueuing.
     */
    private fun canSync(context: Context, prefs: CloudPrefs): Boolean =
        prefs.enabled && CloudAuth.isConfigured(context) && CloudAuth.isSignedIn(context)

    /** Enqueue upload for reports that need syncing and aren't already queued at their
     *  current fingerprint. Called for each emission of the reports flow and by [syncNow]. */
    fun enqueueChanged(context: Context, reports: List<Report>) {
        val prefs = CloudPrefs(context)
        if (!canSync(context, prefs)) return
        reports
            .filter { needsSync(it, prefs) }
            .forEach { report ->
                val fp = fingerprint(report)
                // put returns the previous fingerprint, so work is enqueued only when the id is
                // new to this session or its fingerprint changed; a repeat emission with the same
                // fingerprint is skipped.
                if (queued.put(report.id, fp) != fp) enqueue(context, report.id)
            }
    }

    /** Enqueue the upload of a single report as unique work named after its id. */
    private fun enqueue(context: Context, reportId: Long) {
        val request = OneTimeWorkRequestBuilder<CloudUploadWorker>()
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .setInputData(Data.Builder().putLong(CloudUploadWorker.KEY_REPORT_ID, reportId).build())
            .addTag(TAG)
            .build()
        // Unique name per report with APPEND_OR_REPLACE: a new upload for the same id waits behind
        // the running one instead of racing it, and a failed or cancelled chain is replaced.
        WorkManager.getInstance(context)
            .enqueueUniqueWork("$TAG-$reportId", ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }

    /** Manual "Sync now": forget the session queue and re-enqueue everything that needs it.
     *  [CloudPrefs.optInAt] stays untouched. */
    fun syncNow(context: Context) {
        val app = context.applicationContext
        // Clearing first lets the fingerprint check in enqueueChanged re-enqueue reports already
        // queued this session.
        queued.clear()
        scope.launch {
            // Takes one snapshot of the reports rather than collecting, so a manual sync runs
            // once.
            AppDatabase.get(app).reportDao().observeAll().first()
                .let { enqueueChanged(app, it) }
        }
    }

    /** Turn recording off and drop every queued upload. */
    fun disable(context: Context) {
        CloudPrefs(context).enabled = false
        cancelQueued(context)
    }

    /** The recording toggle. On → opt-in timestamp set, then sync whatever needs it;
     *  off → [disable]. */
    fun setRecording(context: Context, on: Boolean) {
        if (on) {
            // The opt-in time is stored before syncing, so needsSync compares creation times
            // against the new value.
            CloudPrefs(context).setRecording(true, System.currentTimeMillis())
            syncNow(context)
        } else {
            disable(context)
        }
    }

    /** Drop every queued, not-yet-attempted upload (used when cloud is switched off). */
    fun cancelQueued(context: Context) {
        // Without clearing, reports cancelled here would look already queued and be skipped when
        // cloud is switched on again.
        queued.clear()
        WorkManager.getInstance(context).cancelAllWorkByTag(TAG)
    }

    /** Uploadable, non-website reports created before opt-in that were never synced —
     *  the history that predates turning cloud on. */
    suspend fun pendingEarlierCount(context: Context): Int {
        val prefs = CloudPrefs(context)
        // Counts only reports never acknowledged, so edited ones already synced are excluded.
        return AppDatabase.get(context).reportDao().observeAll().first().count { r ->
            r.status in UPLOADABLE && r.sendMode != SendMode.WEBSITE
                && r.createdAt < prefs.optInAt && prefs.syncedFingerprint(r.id) == null
        }
    }

    /** Record an attempt outcome for Settings, stamped with a local time. */
    internal fun report(context: Context, message: String) {
        // A new formatter per call because SimpleDateFormat is not thread-safe; the line reads
        // like "14:05 · message".
        val line = SimpleDateFormat("HH:mm", Locale.getDefault())
            .format(Date()) + " · " + message
        CloudPrefs(context).lastStatus = line
        _status.value = line
    }

    /** A worker ran for this report: clear its queued marker. */
    internal fun forget(reportId: Long) {
        // Clearing the marker lets a later emission enqueue the report again if it is still
        // unsynced after this attempt.
        queued.remove(reportId)
    }

    /** Report → the server's ReportInput JSON. */
    @Throws(JSONException::class)
    internal fun toJson(r: Report, clientReportId: String): JSONObject = JSONObject()
        .put("client_report_id", clientReportId)
        .put("ref", r.ref)
        .put("created_at", r.createdAt)
        .put("status", r.status.name)
        .put("lat", r.lat ?: JSONObject.NULL)
        .put("lng", r.lng ?: JSONObject.NULL)
        .put("accuracy_m", r.accuracyM?.toDouble() ?: JSONObject.NULL)
        .put("address", JSONObject()
            .put("road", r.addressRoad ?: JSONObject.NULL).put("city", r.addressCity ?: JSONObject.NULL)
            .put("state", r.addressState ?: JSONObject.NULL).put("county", r.addressCounty ?: JSONObject.NULL))
        .put("brand", r.brand ?: JSONObject.NULL)
        .put("device_id", r.deviceId ?: JSONObject.NULL)
        .put("violations", runCatching { JSONArray(r.violationsJson) }.getOrDefault(JSONArray()))
        .put("notes", r.notes)
        .put("recipient", r.recipient).put("subject", r.subject).put("body", r.body)
        .put("send_channel", r.sendMode.name)
        .put("provider_message_id", r.providerMessageId ?: JSONObject.NULL)
        .put("sent_at", r.sentAt ?: JSONObject.NULL)
        .put("public", r.publicOptIn)
        .apply {
            if (r.incidentRef.isNotBlank()) put("incident_ref", r.incidentRef)
            val ds = DeviceDraft.listFromJson(r.devicesJson)
            if (ds.isNotEmpty()) {
                // Only the first MAX_DEVICES (10) devices go on the wire.
                put("devices", JSONArray(ds.take(DeviceMerge.MAX_DEVICES).map { it.toWire(false) }))
                val more = DeviceDraft.moreFromJson(r.devicesJson)
                // more_devices is sent only with a device list and only when positive.
                if (more > 0) put("more_devices", more)
            }
            // Malformed privacy JSON is treated as absent rather than failing the whole upload.
            val privacy = runCatching { JSONArray(r.privacyJson) }.getOrNull()
            if (privacy != null && privacy.length() > 0) put("photo_privacy", privacy)
        }

    /** Up to [MAX_IMAGES] photos as downsampled JPEGs. */
    internal fun downsampledPhotos(context: Context, r: Report): List<ByteArray> {
        val store = PhotoStore(context)
        // Same photos, in slot order, as the export.
        return PhotoExportNames.exportFiles(PhotoExportNames.photosOf(r.photosJson))
            .asSequence()
            .mapNotNull { store.thumbnail(it, maxDim = 1280) }
            .take(MAX_IMAGES)
            .map { bmp -> ByteArrayOutputStream().use { out -> bmp.compress(Bitmap.CompressFormat.JPEG, 80, out); out.toByteArray() } }
            .toList()
    }

    private const val MAX_IMAGES = 6
}
