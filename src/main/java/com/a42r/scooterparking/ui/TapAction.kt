package com.a42r.scooterparking.ui

import androidx.compose.ui.geometry.Offset

// A single tap forwards to [onTap].
internal class TapAction(private val onTap: () -> Unit) {
    operator fun invoke(position: Offset) {
        // The tap position is ignored.
        onTap()
    }
}
