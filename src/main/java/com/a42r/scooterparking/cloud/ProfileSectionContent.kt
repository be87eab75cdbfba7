/*
 * Renders the profile editor: a public-name field, a leaderboard switch and a Save button, all
 * reading and writing state that the caller owns. Every control stays disabled until profileLoaded
 * is true. Save sets busy, calls putMe in the lifecycle scope, reports the outcome through
 * message, and then clears busy. Save is disabled while busy is true, so it cannot be clicked
 * again during a save.
 */
package com.a42r.scooterparking.cloud

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.LifecycleCoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.ProfileSection(
    publicName: MutableState<String>,
    profileLoaded: MutableState<Boolean>,
    leaderboard: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    api: CloudApi,
    scope: LifecycleCoroutineScope,
    message: MutableState<String?>,
) {
    // Edits go through PublicNameFilter rather than being assigned to publicName directly.
    OutlinedTextField(
        value = publicName.value,
        onValueChange = PublicNameFilter(publicName),
        label = { Text("Public display name") },
        enabled = profileLoaded.value,
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "Show my display name on the top-reporters list (otherwise “Anonymous”)",
            Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
        )
        // Toggling only changes local state. Nothing reaches the server until Save runs.
        Switch(
            checked = leaderboard.value,
            onCheckedChange = { leaderboard.value = it },
            enabled = profileLoaded.value,
        )
    }
    // A blank display name is sent as null.
    Button(
        onClick = {
            busy.value = true
            scope.launch {
                // runCatching wraps any exception from putMe in a failed Result, so the coroutine
                // still reaches the message update and the busy reset.
                val result = runCatching {
                    api.putMe(
                        publicName.value.trim().ifBlank { null },
                        leaderboard.value,
                    )
                }
                result.onSuccess { message.value = "Saved." }
                    .onFailure { message.value = "Couldn't save: ${it.message}" }
                // busy is cleared after both outcomes. Without this, Save would stay disabled.
                busy.value = false
            }
        },
        enabled = profileLoaded.value && !busy.value,
    ) { Text("Save") }
}
