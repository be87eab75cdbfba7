/*
 * Draws the redo icon with a "Redo" description, tinted white when ed.history reports a redo is
 * possible and gray otherwise.
 */
package com.a42r.scooterparking.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun RedoIcon(ed: RedactionEditState) {
    Icon(
        Icons.AutoMirrored.Filled.Redo, "Redo",
        tint = if (ed.history.canRedo) Color.White else Color.Gray,
    )
}
