/*
 * Renders the wizard step where the user chooses the vehicle's operator and enters its vehicle ID.
 * It reads everything from the passed UiState and sends every edit back through the view model's
 * functions. When multi-device mode is on, only the switch and the device list are shown. The
 * drop-down's trailing note, the ID field's error text, the photo close-up and the "ID not
 * readable" checkbox all depend on whether an AI check result is present. A private extension
 * decides when the AI's ID reading counts as uncertain.
 */
package com.a42r.scooterparking.ui.wizard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.a42r.scooterparking.domain.AiFields
import com.a42r.scooterparking.domain.IdReader
import com.a42r.scooterparking.ui.BrandDropDown
import com.a42r.scooterparking.ui.IdCloseUp
import com.a42r.scooterparking.ui.OtherOperatorDialog
import com.a42r.scooterparking.ui.ReportViewModel
import com.a42r.scooterparking.ui.operatorList
import com.a42r.scooterparking.ui.selectBrand
import com.a42r.scooterparking.ui.setDeviceId
import com.a42r.scooterparking.ui.setIdUnreadable
import com.a42r.scooterparking.ui.setOtherOperator
import java.io.File

/**
 * Operator (drop-down selector) and vehicle ID; when multi-device is on,
 * the device list is shown instead.
 */
@Composable
fun OperatorStep(
    vm: ReportViewModel,
    state: ReportViewModel.UiState,
    onStep: () -> Unit,
    onPickId: (File) -> Unit = {},
) {
    // Local UI flag for the custom-operator dialog. Because it is held with remember rather than
    // saved state, it is lost when the composable leaves composition.
    var showOtherOperator by remember { mutableStateOf(false) }
    val focus = LocalFocusManager.current
    val ops = vm.operatorList()
    // A null value means no AI check result is available. The hint branches, the error flag and
    // the checkbox below all test it.
    val ai = state.aiCheck

    StepColumn {
        MultiDeviceSwitch(vm, state)

        if (state.multiDeviceOn) {
            DeviceList(vm, state)
            // This returns only from the StepColumn lambda, so the operator dialog at the end of
            // the function can still appear.
            return@StepColumn
        }

        // The setup hint shows only when the operator list is empty and no custom operator has
        // been set.
        if (ops.isEmpty() && !state.otherOperator) {
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(
                        "Enter the Operator on the vehicle (e.g. Lime) and the vehicle ID. Your e-mail is prefilled where Lime is the operator.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // remember keeps the same lambda instance across recompositions. It captures
                    // the vm given on the first composition.
                    TextButton(onClick = remember { { vm.goOperators() } }) {
                        Text("Choose operators")
                    }
                }
            }
        }
        BrandDropDown(
            selected = state.brandText,
            options = ops,
            label = "Operator *",
            trailing = when {
                // The first matching branch wins: custom operator, then unconfirmed AI reading,
                // then same-as-last. For example, if "Lime" was read by the AI, is not yet
                // confirmed and was also the last operator, the confirmation prompt is shown
                // rather than "Same operator as last time".
                state.otherOperator -> {{
                    Text(
                        if (state.otherOperatorEmail.isBlank()) "Operator e-mail to be looked up"
                        else state.otherOperatorEmail,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }}
                state.brandText.isNotBlank()
                    && ai != null
                    && !state.brandConfirmed -> {{
                    Text(
                        "Please confirm the operator read from the photos",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }}
                // This compares the displayed brand text with vm.lastOperator() on every
                // recomposition.
                state.brandText.isNotBlank() && state.brandText == vm.lastOperator() -> {{
                    Text(
                        "Same operator as last time",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }}
                else -> null
            },
            onOther = remember { { showOtherOperator = true } },
            onSelect = { vm.selectBrand(it.name, firstTime = true) },
        )
        // Pressing Next clears focus and advances only when the ID is not blank, so a blank ID
        // keeps the user on this step.
        OutlinedTextField(
            value = state.deviceId,
            onValueChange = { vm.setDeviceId(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Vehicle ID *") },
            placeholder = { Text("As printed on the vehicle") },
            supportingText = {
                when {
                    // The uncertainty warning takes precedence over "Required". When neither
                    // condition holds, no supporting text is shown.
                    ai?.deviceIdUnsure == true -> Text("The ID read from the photo may be wrong, please check it")
                    state.deviceId.isBlank() -> Text("Required")
                }
            },
            isError = ai != null && ai.deviceIdUnsure,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                imeAction = ImeAction.Next,
            ),
            keyboardActions = KeyboardActions(onNext = {
                focus.clearFocus()
                if (state.deviceId.isNotBlank()) onStep()
            }),
            singleLine = true,
        )

        // The photo the vehicle ID was read from, if it is still among the photos.
        val idFile = state.idPhoto?.let { path -> state.photoFiles.firstOrNull { it.absolutePath == path } }
        // The ID photo is matched by absolute path. If that photo was removed from the list,
        // idFile is null and the fallback button below is offered instead.
        if (idFile != null) {
            // The displayed number is one-based: an ID photo at list index 2 is shown as "photo
            // 3".
            val photoNumber = state.photoFiles.indexOf(idFile) + 1
            Text(
                "Read from photo $photoNumber \u2014 tap the close-up to check or fix it",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            // The detected ID box, when present, is padded by IdReader.paddedBox before cropping.
            // With no box, null is passed.
            IdCloseUp(
                idFile,
                state.idBox?.let { IdReader.paddedBox(it) },
                Modifier.fillMaxWidth().height(120.dp),
                "Close-up of the vehicle ID on photo $photoNumber. Tap to check or fix it",
                { onPickId(idFile) },
            )
        } else if (state.photoFiles.isNotEmpty()) {
            // With no matched ID photo, picking starts from the first photo in the list.
            OutlinedButton(
                onClick = { onPickId(state.photoFiles.first()) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) {
                Text("Find the vehicle ID on a photo")
            }
        }

        // The checkbox appears only while the ID is still blank after an AI check has run. Its
        // state is stored on the primary device.
        if (state.deviceId.isBlank() && ai != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    state.primaryDevice.idUnreadable,
                    onCheckedChange = { vm.setIdUnreadable(it) },
                )
                Text("ID not readable", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }

    // The dialog is placed outside StepColumn so it can show in any mode. The name is prefilled
    // only when a custom operator is already set, while the e-mail is always passed through.
    if (showOtherOperator) {
        OtherOperatorDialog(
            current = if (state.otherOperator) state.brandText else "",
            currentEmail = state.otherOperatorEmail,
            onDismiss = remember { { showOtherOperator = false } },
            onConfirm = { name, email ->
                vm.setOtherOperator(name, email)
                showOtherOperator = false
            },
        )
    }
}

/** The AI read a vehicle ID but wasn't sure of it. */
private val AiFields.deviceIdUnsure: Boolean
    get() = deviceId.isNotBlank() && deviceIdConfidence < WizardFlow.Confidence.DEVICE_ID_MIN
