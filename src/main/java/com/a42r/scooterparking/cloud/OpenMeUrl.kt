/*
 * Returns a click handler that opens the base URL plus "/me", read at click time.
 */
package com.a42r.scooterparking.cloud

internal fun openMeUrl(activity: CloudSyncActivity, api: CloudApi): () -> Unit =
    { activity.openUrl(api.baseUrl + "/me") }
