package com.a42r.scooterparking.cloud

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * Cloud feature preferences: opt-in flag + opt-in timestamp, the install id,
 * and per-report last-synced fingerprints.
 */
class CloudPrefs(context: Context) {

    private val sharedPrefs =
        context.applicationContext.getSharedPreferences("spc_cloud", Context.MODE_PRIVATE)

    var enabled: Boolean
        get() = sharedPrefs.getBoolean("enabled", false)
        set(value) = sharedPrefs.edit().putBoolean("enabled", value).apply()

    /**
     * Opt-in timestamp; defaults to Long.MAX_VALUE until the first opt-in.
     */
    var optInAt: Long
        get() = sharedPrefs.getLong("opt_in_at", Long.MAX_VALUE)
        set(value) = sharedPrefs.edit().putLong("opt_in_at", value).apply()

    /** Random UUID, generated and stored on first access. */
    val installId: String
        get() = sharedPrefs.getString("install_id", null) ?: run {
            // Two first reads before the async apply lands could each generate a different id.
            val id = UUID.randomUUID().toString()
            sharedPrefs.edit().putString("install_id", id).apply()
            id
        }

    /**
     * Example: install id "abc" and local id 7 give "abc:7".
     */
    fun clientReportId(localId: Long): String = "$installId:$localId"

    /** Last sync status text. */
    var lastStatus: String?
        get() = sharedPrefs.getString("last_status", null)
        set(value) = sharedPrefs.edit().putString("last_status", value).apply()

    fun syncedFingerprint(localId: Long): String? = sharedPrefs.getString("fp_$localId", null)

    /** Whether the report's images already reached the server (independent of
     *  whether its metadata is currently in sync). */
    fun imagesUploaded(localId: Long): Boolean = sharedPrefs.getBoolean("img_$localId", false)

    /**
     * Also sets hosted_, so a report marked this way always reads as hosted.
     */
    fun markImagesUploaded(localId: Long) = sharedPrefs.edit()
        .putBoolean("img_$localId", true)
        .putBoolean("hosted_$localId", true)
        .apply()

    /** Whether the report's images were uploaded as a hosted copy. */
    fun hosted(localId: Long): Boolean = sharedPrefs.getBoolean("hosted_$localId", false)

    /** Whether photos are published too. */
    var hostPhotos: Boolean
        get() = sharedPrefs.getBoolean("host_photos", false)
        set(value) = sharedPrefs.edit().putBoolean("host_photos", value).apply()

    /** Whether read receipts are enabled. */
    var readReceipt: Boolean
        get() = sharedPrefs.getBoolean("read_receipt", false)
        set(value) = sharedPrefs.edit().putBoolean("read_receipt", value).apply()

    /** Whether report opens are tracked. */
    var trackOpens: Boolean
        get() = sharedPrefs.getBoolean("track_opens", false)
        set(value) = sharedPrefs.edit().putBoolean("track_opens", value).apply()

    fun markSynced(localId: Long, fingerprint: String, imagesSent: Boolean) {
        // The inner apply is Kotlin's scope function on the editor, so the image flag joins the
        // same commit; the trailing apply is the SharedPreferences write. A false imagesSent
        // leaves any earlier img_ flag untouched.
        sharedPrefs.edit().putString("fp_$localId", fingerprint).apply {
            if (imagesSent) putBoolean("img_$localId", true)
        }.apply()
    }

    /**
     * One-shot merge of the old lodge option into the unified
     * `enabled`/`opt_in_at` via [SignInGate.migrateRecord]. Idempotent: the
     * merged flag records that it ran, so later calls are no-ops. Returns
     * whether recording was switched on by it.
     */
    fun migrateRecordOption(lodgeWithWebsite: Boolean, now: Long): Boolean {
        // Once the merged flag is set, the stored enabled and opt_in_at values are never
        // recomputed from the lodge option.
        if (sharedPrefs.getBoolean(KEY_MERGED, false)) return false
        val before = SignInGate.RecordState(enabled, optInAt)
        val after = SignInGate.migrateRecord(lodgeWithWebsite, before, now)
        sharedPrefs.edit()
            .putBoolean(KEY_MERGED, true)
            .putBoolean("enabled", after.enabled)
            .putLong("opt_in_at", after.optInAt)
            .apply()
        // True only on an off-to-on change, so a user already recording is not reported as newly
        // switched on.
        return after.enabled && !before.enabled
    }

    /**
     * Toggle recording: the first opt-in sets [optInAt] to [now]; later
     * opt-ins preserve the original opt-in point.
     */
    fun setRecording(on: Boolean, now: Long) {
        // Long.MAX_VALUE marks "never opted in", so only the first opt-in stamps the time; turning
        // off keeps it.
        if (on && optInAt == Long.MAX_VALUE) optInAt = now
        enabled = on
    }

    /** Clears everything except the install id, the merged flag and the
     *  photo, receipt and opens choices. */
    fun clearSyncState() {
        val id = installId
        val host = hostPhotos
        val receipts = readReceipt
        val opens = trackOpens
        // clear() runs before the puts in one edit, so the kept values survive; the merged flag is
        // forced true so the lodge option is never merged again after a reset.
        sharedPrefs.edit().clear().putString("install_id", id)
            .putBoolean(KEY_MERGED, true)
            .putBoolean("host_photos", host)
            .putBoolean("read_receipt", receipts)
            .putBoolean("track_opens", opens)
            .apply()
    }

    private companion object {
        const val KEY_MERGED = "record_option_merged"
    }
}
