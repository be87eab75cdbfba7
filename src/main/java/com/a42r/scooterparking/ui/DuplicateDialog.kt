package com.a42r.scooterparking.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.a42r.scooterparking.domain.SiteApi
import java.text.DateFormat
import java.time.OffsetDateTime
import java.util.Date

/**
 * The server knows a recent report of the same device at this place. The user sends anyway,
 * leaves the reported devices out ([onSwitchOff], offered only when some devices would remain),
 * or goes back to the report.
 */
@Composable
fun DuplicateDialog(
    duplicates: List<DuplicateMatch>,
    multiDevice: Boolean,
    onSend: () -> Unit,
    onSwitchOff: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    val localTime = LocalTimeFormatter(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT))
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Filled.ErrorOutline, null) },
        title = { Text(if (duplicates.size == 1) "Already reported?" else "${duplicates.size} devices already reported?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                duplicates.forEach { d ->
                    // Device numbers only mean something when the report lists several devices.
                    val which = if (multiDevice) "Device ${d.device + 1}: " else ""
                    val who = if (d.result.byYou) "You reported" else "Someone reported"
                    Text("$which$who ${d.operator} #${d.deviceId} ${SiteApi.agoText(d.result.lastReportedAgo)}.")
                    SiteApi.detailRows(d.result.details, localTime).forEach { (label, value) ->
                        Text("$label: $value", style = MaterialTheme.typography.bodySmall)
                    }
                }
                Text("Send it again only if it is still there.")
            }
        },
        confirmButton = { Button(onSend) { Text("Send anyway") } },
        dismissButton = {
            Row {
                onSwitchOff?.let { TextButton(it) { Text("Leave them out") } }
                TextButton(onDismiss) { Text("Cancel") }
            }
        },
    )
}

/** A server time (ISO 8601) in the phone's time zone through [fmt]; as it came when it can't be read. */
internal fun duplicateDialogLocalTime(fmt: DateFormat, iso: String): String =
    runCatching { fmt.format(Date.from(OffsetDateTime.parse(iso).toInstant())) }.getOrDefault(iso)
