/*
 * Returns a click handler that opens the API's base URL, read at click time, through the activity.
 */
package com.a42r.scooterparking.cloud

internal fun openBaseUrl(activity: CloudSyncActivity, api: CloudApi): () -> Unit =
    { activity.openUrl(api.baseUrl) }
