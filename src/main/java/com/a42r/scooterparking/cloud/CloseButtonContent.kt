/*
 * Compose icon button that closes the sync screen by finishing the CloudSyncActivity it is given.
 */
package com.a42r.scooterparking.cloud

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class CloseButtonContent(
    private val activity: CloudSyncActivity
) {
    @Composable
    operator fun invoke() {
        // A tap calls finish() directly, with no confirmation step.
        IconButton(
            onClick = { activity.finish() }
        ) {
            Icon(Icons.Filled.Close, contentDescription = "Close")
        }
    }
}
