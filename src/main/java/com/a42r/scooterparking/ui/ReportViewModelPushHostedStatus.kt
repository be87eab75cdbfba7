/*
 * For each id that prefs mark hosted, loads the report, uploads its JSON with no files, then
 * records its fingerprint as synced. Ids with no stored report are skipped.
 */
package com.a42r.scooterparking.ui

import android.content.Context
import com.a42r.scooterparking.cloud.CloudApi
import com.a42r.scooterparking.cloud.CloudPrefs
import com.a42r.scooterparking.cloud.CloudSync

/** Re-uploads each hosted report without its photo privacy data and marks it synced. */
class ReportViewModelPushHostedStatus(
    private val ids: List<Long>,
    private val prefs: CloudPrefs,
    private val model: ReportViewModel,
    private val context: Context,
) {
    suspend operator fun invoke() {
        ids.filter { prefs.hosted(it) }.forEach { id ->
            val report = model.app.db.byId(id) ?: return@forEach
            // Errors are caught per report, so one failed upload leaves only that id unsynced and
            // the loop moves on to the next.
            runCatching {
                val body = CloudSync.toJson(report, prefs.clientReportId(id)).apply { remove("photo_privacy") }
                CloudApi(context).uploadReport(body, emptyList())
                // This runs only after the upload returns, so a throwing upload never marks the
                // report synced.
                prefs.markSynced(id, CloudSync.fingerprint(report), false)
            }
        }
    }
}
