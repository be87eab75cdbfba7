/*
 * Lays out the location picker as a callable composable: a header with a back button, a search
 * field, a map area with a suggestion list floating over it, and a footer with the current pick
 * and a confirm button. The class keeps no state of its own. Every value it reads or writes is a
 * MutableState or object passed in, so the search field, suggestion list, map and footer all
 * observe the same query, suggestions, picked and message. Typing goes through
 * LocationPickerQueryChange, suggestions are drawn by SuggestionListContent, and the map body by
 * LocationPickerBoxContent. Confirming passes the viewport centre and any still-valid pick to
 * onPicked through PickedLocationCallback.
 */
package com.a42r.scooterparking.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import com.a42r.scooterparking.domain.Place
import com.a42r.scooterparking.domain.PlacesClient

import java.util.Locale

import kotlinx.coroutines.CoroutineScope

/**
 * The picker's page: the search field, the map with its buttons and the suggestions over it, and
 * the pick below. Every state lives in [LocationPickerDialog]; the pick leaves through [onPicked].
 */
internal class LocationPickerContent(
    private val onDismiss: () -> Unit,
    private val query: MutableState<String>,
    private val message: MutableState<String?>,
    private val searching: MutableState<Boolean>,
    private val suggestions: MutableState<List<PlacesClient.Suggestion>>,
    private val viewport: MapViewport,
    private val tilePx: Float,
    private val scope: CoroutineScope,
    private val locating: MutableState<Boolean>,
    private val model: ReportViewModel,
    private val picked: MutableState<PlacesClient.Picked?>,
    private val places: PlacesClient,
    private val session: MutableState<String>,
    private val onPicked: (lat: Double, lng: Double, label: Place?) -> Unit,
) : @Composable () -> Unit {
    /**
     * Implementing the composable function type lets an instance be called like a composable
     * lambda. The outer Column fills the screen and is padded by the system bar insets, so the
     * header and the confirm button stay clear of the status and navigation bars.
     */
    @Composable
    override fun invoke() = Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.systemBars),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onDismiss is called directly, and this screen resets none of the shared states
                // on the way out.
                IconButton(onClick = onDismiss) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                Text(
                    "Location of the scooter",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            // remember builds the change handler once, from the query and message states seen on
            // the first composition. Later recompositions reuse that same instance, so it keeps
            // writing to those state objects.
            OutlinedTextField(
                value = query.value,
                onValueChange = remember { LocationPickerQueryChange(query, message) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                placeholder = { Text("Search an address or place") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                trailingIcon = { SearchAffordance(searching, query, suggestions) },
                singleLine = true,
            )
            // weight(1f) gives the map area all the height left after the header, search field and
            // footer, so the footer is never pushed off screen.
            Box(modifier = Modifier.fillMaxWidth().weight(1f).padding(top = 8.dp)) {
                // Keyed on the viewport and the tile size, so a recomposition doesn't restart the
                // gesture detector mid-drag.
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxSize()
                        .clipToBounds()
                        .background(MapBackground)
                        .pointerInput(viewport, tilePx) { mapTransformLoop(viewport, tilePx) },
                ) {
                    // The shared states are handed on as they are, so a locate or a pin move made
                    // inside the map writes to the same picked and message values that the footer
                    // reads.
                    LocationPickerBoxContent(viewport, tilePx, scope, locating, model, picked, message)
                }
                // The suggestion surface is declared after the map in the same Box, so it draws on
                // top of the map's upper edge. An empty list removes it entirely. heightIn caps it
                // at 320dp, so a long list cannot cover the whole map.
                if (suggestions.value.isNotEmpty()) {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp)
                            .heightIn(max = 320.dp),
                        shape = MaterialTheme.shapes.medium,
                        tonalElevation = 3.dp,
                        shadowElevation = 6.dp,
                    ) {
                        // A new SuggestionListContent is built on each recomposition and drawn at
                        // once. Choosing a suggestion can update query, viewport, session, message
                        // and picked.
                        SuggestionListContent(places, suggestions, scope, query, viewport, session, message, picked).Content()
                    }
                }
            }
            // The footer sits below the weighted map area, so it keeps its natural height.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The picked address only counts while the pin is still on it.
                val pick = picked.value?.takeIf { centreIsPicked(viewport, it) }
                // Locale.US forces a dot as the decimal separator on every device. For example,
                // with no valid pick and the centre at 48.0, 11.5, this reads "Pin: 48.00000,
                // 11.50000 — the address is looked up when you confirm".
                Text(
                    pick?.formatted
                        ?: "Pin: %.5f, %.5f — the address is looked up when you confirm".format(
                            Locale.US,
                            viewport.centerLat,
                            viewport.centerLng,
                        ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The message is shown in the error colour only while it is non-null. The query
                // handler, the map and the suggestion list all receive the same state and can
                // change it.
                message.value?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                Text(
                    "Pinch to zoom · drag the map to put the pin on the scooter",
                    style = MaterialTheme.typography.labelSmall,
                )
                // The coordinates handed back are always the viewport centre; without a pick still
                // under the pin the place is null, and the caller looks the address up.
                Button(
                    onClick = PickedLocationCallback(onPicked, viewport, pick),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                ) {
                    Text("Use this location")
                }
            }
        }
}
