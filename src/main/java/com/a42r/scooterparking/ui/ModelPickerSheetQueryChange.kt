/*
 * Writes each new text into the shared query state, replacing the previous value.
 */
package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState

internal class ModelPickerSheetQueryChange(
    private val query: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        query.value = text
    }
}
