/*
 * Draws the device review step of the report wizard with Jetpack Compose: a headline, one card per
 * device, a hint card for devices counted without a readable ID, an add button and the switch that
 * turns multi-device review on or off. Every composable reads a ReportViewModel.UiState snapshot
 * and sends each edit back through ReportViewModel extension calls. The only local state is which
 * dialog is open and, in the keep-one dialog, the chosen index. Cards are addressed by their list
 * index, which is passed to every vm call and to the other-operator dialog. A switched-off device
 * stays in the list but shows only its reason.
 */
package com.a42r.scooterparking.ui.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.a42r.scooterparking.data.BrandRegistry
import com.a42r.scooterparking.domain.DeviceConfidence
import com.a42r.scooterparking.domain.DeviceDraft
import com.a42r.scooterparking.domain.DeviceMerge
import com.a42r.scooterparking.domain.IncidentSplitter
import com.a42r.scooterparking.ui.BrandDropDown
import com.a42r.scooterparking.ui.OperatorLogo
import com.a42r.scooterparking.ui.OtherOperatorDialog
import com.a42r.scooterparking.ui.ReportViewModel
import com.a42r.scooterparking.ui.addDevice
import com.a42r.scooterparking.ui.brandFor
import com.a42r.scooterparking.ui.keepOnlyDevice
import com.a42r.scooterparking.ui.operatorList
import com.a42r.scooterparking.ui.removeDevice
import com.a42r.scooterparking.ui.setDeviceId
import com.a42r.scooterparking.ui.setDeviceIncluded
import com.a42r.scooterparking.ui.setDeviceOperator
import com.a42r.scooterparking.ui.setDeviceOtherOperatorAt
import com.a42r.scooterparking.ui.setDeviceUnreadable
import com.a42r.scooterparking.ui.setMoreDevices
import com.a42r.scooterparking.ui.setMultiDevice

/** Short headline counting the devices and their operators. */
fun devicesHeadline(devices: List<DeviceDraft>, more: Int): String {
    // Devices counted without readable IDs add to the total but are not passed to
    // IncidentSplitter, so they never change the operator count.
    val count = devices.size + more
    // The operator figure is the number of groups IncidentSplitter.groups returns for the listed
    // devices.
    val operators = IncidentSplitter.groups(devices).size
    // Example: 3 listed devices in 2 groups with more = 2 gives "Found 5 devices · 2 operators". A
    // count of exactly 1 drops the plural s, so one device and one group reads "Found 1 device · 1
    // operator".
    return "Found $count device${if (count == 1) "" else "s"} · " +
        "$operators operator${if (operators == 1) "" else "s"}"
}

/** The Multiple Devices cards: one per photo-derived device plus a compact hint for devices that
 *  were counted but whose IDs were not readable. */
@Composable
fun DeviceList(vm: ReportViewModel, state: ReportViewModel.UiState) {
        val devices = state.devices
        // Index of the device whose other-operator dialog is open, or null when no dialog is
        // shown. It lives in remember, so it survives recomposition but is lost when this
        // composable leaves the composition.
        var otherFor by remember { mutableStateOf<Int?>(null) }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(devicesHeadline(devices, state.moreDevices), style = MaterialTheme.typography.titleSmall)
            // canRemove is false when only one device is listed, so the last card has no remove
            // button. onOther only records the index, and the dialog itself is drawn below,
            // outside the column.
            devices.forEachIndexed { i, d ->
                DeviceCard(vm, i, d, canRemove = devices.size > 1,
                    onOther = { otherFor = i })
            }
            // The hint card exists only while moreDevices is positive. Once the count reaches 0
            // the card is not drawn, and its own +1 button goes with it.
            if (state.moreDevices > 0) {
                // Devices counted at the spot without a readable ID.
                OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "+${state.moreDevices} more at the spot (IDs not visible) — " +
                                "counted in the email",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Both buttons hand the view model the count from this state snapshot plus
                        // or minus one.
                        TextButton(onClick = { vm.setMoreDevices(state.moreDevices + 1) }) { Text("+1") }
                        TextButton(onClick = { vm.setMoreDevices(state.moreDevices - 1) }) { Text("−1") }
                    }
                }
            }
            // AddDeviceButton draws nothing once the device limit is reached.
            AddDeviceButton(vm, state)
        }
        // getOrNull returns null if no device is left at idx, for example after a removal while
        // the dialog was open. In that case the dialog opens with empty fields.
        otherFor?.let { idx ->
            val d = devices.getOrNull(idx)
            // The name is prefilled only for a device already marked as other operator, so a
            // device with a listed operator starts with an empty name. Confirming saves the name
            // and email for that index and closes the dialog, while dismissing only closes it.
            OtherOperatorDialog(
                current = if (d?.otherOperator == true) d.operator else "",
                currentEmail = d?.otherOperatorEmail ?: "",
                onDismiss = { otherFor = null },
                onConfirm = { name, mail ->
                    vm.setDeviceOtherOperatorAt(idx, name, mail)
                    otherFor = null
                },
            )
        }
}

/** The on/off switch for the multi-device review. Turning it OFF when there is more than one device
 *  asks which single device to keep. */
@Composable
fun MultiDeviceSwitch(vm: ReportViewModel, state: ReportViewModel.UiState) {
        // True while the keep-one dialog is shown.
        var askKeep by remember { mutableStateOf(false) }
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("More than one scooter in this report", style = MaterialTheme.typography.bodyLarge)
                // The AI count appears only while the switch is on and the state reports that the
                // AI found several devices.
                if (state.multiDeviceOn && state.aiFoundMultiple) {
                    // Context only: the reviewed devices are what the email counts.
                    Text(
                        "AI found ${state.aiDistinctIds} different scooters",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // checked follows state.multiDeviceOn, so the switch moves only when the view model
            // changes that flag.
            Switch(
                checked = state.multiDeviceOn,
                onCheckedChange = { turningOn ->
                    if (turningOn) vm.setMultiDevice(true)
                    else {
                        // With several devices, turning the switch off does not call
                        // setMultiDevice here. It opens the keep-one dialog instead, and the
                        // switch stays checked until the view model state says otherwise.
                        if (state.devices.size > 1) askKeep = true
                        else vm.setMultiDevice(false)
                    }
                },
                modifier = Modifier.semantics {
                    // Gives the switch the same spoken label as the text beside it.
                    contentDescription = "More than one scooter in this report"
                },
            )
        }
        if (askKeep) {
            val devices = state.devices
            // Starts on the first included device, or on 0 when none is included, because
            // indexOfFirst gives -1 and coerceAtLeast lifts it. Example: included flags false,
            // true, true start on index 1. The dialog leaves the composition when it closes, so
            // this value is computed afresh each time it opens.
            var keep by remember { mutableStateOf(devices.indexOfFirst { it.included }.coerceAtLeast(0)) }
            AlertDialog(
                onDismissRequest = { askKeep = false },
                title = { Text("Keep one scooter") },
                text = {
                    Column {
                        Text(
                            "This report will be about one scooter. Which one do you keep?",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // One radio row per device, numbered from 1, with placeholder text in
                        // place of a blank operator or ID.
                        devices.forEachIndexed { i, d ->
                            Row(
                                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Selecting a row only changes the local choice. Nothing reaches
                                // the view model until "Keep this one" passes the index to
                                // keepOnlyDevice, while Cancel or dismissing changes nothing.
                                RadioButton(selected = keep == i, onClick = { keep = i })
                                Text(
                                    "Device ${i + 1}: ${d.operator.ifBlank { "operator not chosen" }} · " +
                                        d.deviceId.ifBlank { "ID not readable" },
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                    }
                },
                confirmButton = {
                    TextButton(onClick = { vm.keepOnlyDevice(keep); askKeep = false }) { Text("Keep this one") }
                },
                dismissButton = {
                    TextButton(onClick = { askKeep = false }) { Text("Cancel") }
                },
            )
        }
}

/** The "Add another device" action below the review cards, hidden once there are 10 devices. */
@Composable
fun AddDeviceButton(vm: ReportViewModel, state: ReportViewModel.UiState) {
        // Returning early emits nothing, so the button disappears at the limit instead of being
        // disabled.
        if (state.devices.size >= DeviceMerge.MAX_DEVICES) return
        TextButton(
            onClick = { vm.addDevice() },
            modifier = Modifier.heightIn(min = 48.dp),
        ) { Text("+ Add another device") }
}

/**
 * One card for the device at index. Every edit is sent to the view model with that index, and
 * onOther opens the caller's other-operator dialog.
 */
@Composable
private fun DeviceCard(
    vm: ReportViewModel,
    index: Int,
    d: DeviceDraft,
    canRemove: Boolean,
    onOther: () -> Unit,
) {
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(start = 12.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Operator logo, device label and the include/remove controls.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // No logo and no gap are drawn until an operator is chosen.
                if (d.operator.isNotBlank()) {
                    // When brandFor gives null, the brand is looked up in BrandRegistry by the
                    // operator name.
                    val brand = vm.brandFor(d.operator, d.otherOperator, d.otherOperatorEmail)
                        ?: BrandRegistry.operator(d.operator, "")
                    OperatorLogo(brand, 40.dp)
                    Spacer(Modifier.width(10.dp))
                }
                Column(modifier = Modifier.weight(1f)) {
                    // The label is the 1-based position, followed by " · " and the kind's noun
                    // when a kind is set. Without a kind it is just "Device 2" for index 1.
                    Text(
                        "Device ${index + 1}" + (d.kind?.let { " · ${it.noun}" } ?: ""),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    if (d.description.isNotBlank()) {
                        Text(d.description, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // The switch sits in the header so that it is still shown for a switched-off
                // device, which can then be turned back on.
                Switch(
                    checked = d.included,
                    onCheckedChange = { vm.setDeviceIncluded(index, it) },
                    modifier = Modifier.semantics {
                        contentDescription = "Include device ${index + 1} in the report"
                    },
                )
                if (canRemove) {
                    IconButton(onClick = { vm.removeDevice(index) }) {
                        Icon(
                            Icons.Filled.Close,
                            contentDescription = "Remove device ${index + 1}",
                        )
                    }
                }
            }
            // A switched-off device stays in the list but is left out of the report. Its fields are
            // hidden and the reason is shown.
            if (!d.included) {
                // A duplicate note, if present, is shown as the reason the device is off.
                // Otherwise a generic text is shown.
                Text(
                    d.duplicateNote ?: "Switched off — not included in the report.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Ends the card's column here, so the operator picker, warning and ID fields below
                // are not composed for an excluded device.
                return@Column
            }
            // Explains why this device was merged with or marked as a duplicate of another.
            d.duplicateNote?.let { note ->
                Text(note, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The trailing slot has three cases. An other operator shows its email, or a red
            // missing-email text. A chosen operator that DeviceConfidence.operatorOk rejects shows
            // a red prompt to confirm. Otherwise the slot is empty. Picking a listed operator
            // stores its name for this index.
            BrandDropDown(
                selected = d.operator,
                options = vm.operatorList(),
                label = "Operator *",
                trailing = if (d.otherOperator) {
                    {
                        // An email counts as present only if it contains '@'. For example, "ops"
                        // is treated as missing and "ops@x" as present.
                        val email = d.otherOperatorEmail
                        Text(
                            if (email.contains('@')) email
                            else "No email yet: someone will have to add it by hand.",
                            style = MaterialTheme.typography.bodySmall,
                            color = if (email.contains('@')) MaterialTheme.colorScheme.onSurfaceVariant
                                else MaterialTheme.colorScheme.error,
                        )
                    }
                } else if (d.operator.isNotBlank() && !DeviceConfidence.operatorOk(d)) {
                    {
                        Text("AI guessed: please confirm the operator",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error)
                    }
                } else null,
                onOther = onOther,
                onSelect = { vm.setDeviceOperator(index, it.name) },
            )
            // "Other" operator without an email: warn and offer to add it or leave the device out.
            if (d.otherOperator && !d.otherOperatorEmail.contains('@')) {
                // Shown under the same condition as the red missing-email text above, with buttons
                // to open the dialog or to exclude the device.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Warning, contentDescription = null, modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "No email for ${d.operator}: add it, or switch this device off.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.weight(1f),
                    )
                }
                Row(verticalAlignment = Alignment.Top) {
                    TextButton(onClick = onOther) { Text("Add details") }
                    // Switching the device off makes the next composition stop at the early return
                    // above, which hides this warning and the fields.
                    TextButton(onClick = {
                        vm.setDeviceIncluded(index, false)
                    }) { Text("Don't include this device") }
                }
            }
            // Each keystroke goes straight to setDeviceId for this index. The field shows whatever
            // deviceId the state holds afterwards.
            OutlinedTextField(
                value = d.deviceId,
                onValueChange = { vm.setDeviceId(index, it) },
                label = { Text("Device ID *") },
                placeholder = { Text("e.g. 1234567") },
                supportingText = {
                    if (d.deviceId.isNotBlank() && !DeviceConfidence.idOk(d)) {
                        // A blank ID is never flagged. Only a non-blank ID that
                        // DeviceConfidence.idOk rejects shows this hint, and it also gets the
                        // error colour through isError below.
                        Text("Please check this ID against the photo")
                    }
                },
                isError = d.deviceId.isNotBlank() && !DeviceConfidence.idOk(d),
                textStyle = MaterialTheme.typography.titleMedium
                    .copy(fontFamily = FontFamily.Monospace),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    imeAction = ImeAction.Done),
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(end = 8.dp),
            )
            // The unreadable checkbox is offered only while the ID is blank, so typing an ID hides
            // it.
            if (d.deviceId.isBlank()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = d.idUnreadable, onCheckedChange = { vm.setDeviceUnreadable(index, it) })
                    Text("ID not readable", style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
