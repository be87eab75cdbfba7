package com.a42r.scooterparking.cloud

import org.json.JSONObject

/**
 * Fetches the account's reports via [CloudApi.myReports] and returns the first
 * one whose `client_report_id` is [clientReportId], or null when there is no
 * `reports` array or no match.
 */
suspend fun CloudApi.recordOf(clientReportId: String): JSONObject? {
    // A response without a "reports" array yields null rather than an error.
    val reports = myReports().optJSONArray("reports") ?: return null
    // Entries that are not objects are skipped. When several reports share the id, the first in
    // server order wins.
    return (0 until reports.length()).mapNotNull { reports.optJSONObject(it) }
        .firstOrNull { it.optString("client_report_id") == clientReportId }
}
