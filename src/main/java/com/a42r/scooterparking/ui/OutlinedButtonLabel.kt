package com.a42r.scooterparking.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import java.io.File

// Label of the vehicle-ID button. The wording depends on [idLabels] and on whether
// the current photo is already the ID photo.
internal class OutlinedButtonLabel(private val idLabels: Boolean, private val isIdPhoto: (File) -> Boolean, private val current: File) {
    @Composable
    operator fun RowScope.invoke() {
        // The first matching branch wins, so the id-photo check must stay ahead of the plain
        // idLabels case or that label would never show.
        Text(when {
            idLabels && isIdPhoto(current) -> "📍 Fix the vehicle ID"
            idLabels -> "Use this photo for the vehicle ID"
            isIdPhoto(current) -> "📍 ID photo — mark again"
            else -> "📍 This photo shows the ID"
        }, color = Color.White)
    }
}
