/*
 * Renders a text button that clears the shot coach's help flag when tapped.
 */
package com.a42r.scooterparking.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// The shot coach's "Hide help" button.
@Composable
internal fun HideHelpButton(help: MutableState<Boolean>) {
    // Without keys, remember keeps the first action across recompositions, still bound to the
    // first help state passed.
    TextButton(onClick = remember { HideHelpAction(help) }) { Text("Hide help") }
}
