package com.a42r.scooterparking.cloud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Inline offer to sign in, shown where a setting needs an account; [reason] names what it enables. */
@Composable
fun SignInToEnableRow(onSignIn: () -> Unit, enabled: Boolean, reason: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Sign in to enable $reason.", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        Button(onClick = onSignIn, enabled = enabled) { Text("Sign in") }
    }
}
