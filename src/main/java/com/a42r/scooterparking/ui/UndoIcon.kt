/*
 * Draws the undo icon with an "Undo" description, tinted white when ed.history reports an undo is
 * possible and gray otherwise.
 */
package com.a42r.scooterparking.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun UndoIcon(ed: RedactionEditState) {
    Icon(
        Icons.AutoMirrored.Filled.Undo, "Undo",
        tint = if (ed.history.canUndo) Color.White else Color.Gray,
    )
}
