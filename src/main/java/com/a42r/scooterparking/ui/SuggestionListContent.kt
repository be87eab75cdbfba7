/*
 * Composes a scrolling list of place suggestions read from a shared state holder. Tapping a row
 * builds a SuggestionPickAction and invokes it, passing the suggestion, the coroutine scope, the
 * viewport, and the shared query, session, message, picked and suggestion states. A Google
 * attribution line is added after the rows when the places client reports that it uses Google.
 */
package com.a42r.scooterparking.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.a42r.scooterparking.domain.PlacesClient

import kotlinx.coroutines.CoroutineScope

internal class SuggestionListContent(
    private val places: PlacesClient,
    private val suggestions: MutableState<List<PlacesClient.Suggestion>>,
    private val scope: CoroutineScope,
    private val query: MutableState<String>,
    private val vp: MapViewport,
    private val session: MutableState<String>,
    private val message: MutableState<String?>,
    private val picked: MutableState<PlacesClient.Picked?>,
) {
    @Composable
    fun Content() {
        LazyColumn {
            // Reading suggestions.value here makes the list recompose whenever the state is
            // replaced, and an empty list shows no rows.
            items(suggestions.value) { suggestion ->
                ListItem(
                    headlineContent = { SuggestionTitle(suggestion)() },
                    supportingContent = { SuggestionSubtitle(suggestion)() },
                    modifier = Modifier.clickable {
                        // A new action object is built on each click, and it receives the state
                        // holders themselves rather than their current values.
                        SuggestionPickAction(suggestion, scope, suggestions, query, vp, places, session, message, picked)()
                    },
                )
                HorizontalDivider()
            }
            // The attribution is a trailing item, so it scrolls with the list and still appears
            // when there are no suggestions.
            if (places.usesGoogle) {
                item {
                    Text(
                        "Powered by Google",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(12.dp).fillMaxWidth(),
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
