/*
 * Collects a custom operator's name and e-mail in an AlertDialog. Both are held in local state
 * seeded from [current] and [currentEmail], and go to onConfirm only when OK is pressed. Cancel or
 * a tap outside calls onDismiss, and the edits are dropped.
 */
package com.a42r.scooterparking.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * An operator that isn't listed: its name and the e-mail its reports go to, starting from
 * [current] and [currentEmail]. The e-mail may stay empty here; the wizard asks for it before
 * sending.
 */
@Composable
fun OtherOperatorDialog(
    current: String,
    currentEmail: String,
    onDismiss: () -> Unit,
    onConfirm: (name: String, email: String) -> Unit,
) {
    // remember has no keys, so the fields are seeded only once. If [current] or [currentEmail]
    // changes while the dialog is open, the typed values stay.
    val name = remember { mutableStateOf(current) }
    val email = remember { mutableStateOf(currentEmail) }
    // OK is enabled once the name has a non-blank character. Both values are passed on exactly as
    // typed, with no trimming and no e-mail check here.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Another operator") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A fixed hint above the two fields.
                Text(
                    "The operator's name as it is on the vehicle, and the e-mail address for reports.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Name edits are written straight into the state.
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    label = { Text("Operator") },
                    singleLine = true,
                )
                // E-mail edits go through OtherOperatorEmailChange. It is remembered once for this
                // email state, so one handler object serves every recomposition.
                OutlinedTextField(
                    value = email.value,
                    onValueChange = remember { OtherOperatorEmailChange(email) },
                    label = { Text("Operator e-mail") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name.value, email.value) }, enabled = name.value.isNotBlank()) {
                Text("OK")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
