/*
 * Handles each search-box edit by storing the new text in the shared query state and dropping any
 * status message.
 */
package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState

/** Typing also clears the status message. */
internal class LocationPickerQueryChange(
    private val query: MutableState<String>,
    private val message: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        query.value = text
        message.value = null
    }
}
