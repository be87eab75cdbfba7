/*
 * Handles a tap on a place suggestion by writing to state holders that the picker shares with it.
 * The suggestion list is cleared and the query text is filled in at once. Then a coroutine
 * resolves the place using the current session token. A failure puts its text in the message. A
 * success moves the viewport to PIN_ZOOM over the place and stores it as the picked place.
 */
package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState

import com.a42r.scooterparking.domain.PlacesClient

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SuggestionPickAction(
    private val suggestion: PlacesClient.Suggestion,
    private val scope: CoroutineScope,
    private val suggestions: MutableState<List<PlacesClient.Suggestion>>,
    private val query: MutableState<String>,
    private val viewport: MapViewport,
    private val places: PlacesClient,
    private val session: MutableState<String>,
    private val message: MutableState<String?>,
    private val picked: MutableState<PlacesClient.Picked?>,
) : () -> Unit {
    override fun invoke() {
        setSuggestions(suggestions, emptyList())
        // Blank parts are dropped before joining: main "A" with secondary "B" gives "A, B", and
        // with a blank secondary gives just "A".
        setQuery(query, listOf(suggestion.main, suggestion.secondary).filter { it.isNotBlank() }.joinToString(", "))
        scope.launch {
            runCatching { places.resolve(suggestion, readSession(session)) }
                .onFailure { setMessage(message, it.message) }.getOrNull().also {
                    // This runs after failure as well as success, so every resolve attempt ends
                    // with a fresh token.
                    setSession(session, UUID.randomUUID().toString())
                }?.let { place ->
                    viewport.moveTo(place.lat, place.lng, PIN_ZOOM)
                    // The picked place is stored only after the viewport has moved onto it.
                    setPicked(picked, place)
                }
        }
    }
}

// Reads and writes of the picker's state holders, as the pick action makes them.

private fun setSuggestions(
    state: MutableState<List<PlacesClient.Suggestion>>,
    value: List<PlacesClient.Suggestion>,
) {
    state.value = value
}

private fun setQuery(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readSession(state: MutableState<String>): String = state.value

private fun setSession(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setPicked(state: MutableState<PlacesClient.Picked?>, value: PlacesClient.Picked?) {
    state.value = value
}
