/*
 * Resets the picker's search box: invoking it sets the shared query state to an empty string and
 * empties the shared suggestion list in one step.
 */
package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState

import com.a42r.scooterparking.domain.PlacesClient

/** Clearing the box also drops the suggestion list. */
internal class LocationPickerClear(
    private val query: MutableState<String>,
    private val suggestions: MutableState<List<PlacesClient.Suggestion>>,
) : () -> Unit {
    override fun invoke() {
        query.value = ""
        suggestions.value = emptyList()
    }
}
