package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState

// Stores the typed vehicle ID, trimmed.
internal class ReadValueChanged(
    private val readValue: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        // Trimmed on every keystroke, so spaces typed at either end are dropped at once.
        readValue.value = v.trim()
    }
}
