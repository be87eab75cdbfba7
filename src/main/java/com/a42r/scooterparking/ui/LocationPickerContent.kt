package com.a42r.scooterparking.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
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
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.a42r.scooterparking.domain.Place
import com.a42r.scooterparking.domain.PlacesClient

import java.util.Locale

import kotlinx.coroutines.launch

private class LocationPickerContent(
    private val onDismiss: () -> Unit,
    private val query: MutableState<String>,
    private val message: MutableState<String?>,
    private val searching: MutableState<Boolean>,
    private val suggestions: MutableState<List<PlacesClient.Suggestion>>,
    private val viewport: MapViewport,
    private val tilePx: Float,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val locating: MutableState<Boolean>,
    private val model: ReportViewModel,
    private val picked: MutableState<PlacesClient.Picked?>,
    private val places: PlacesClient,
    private val session: MutableState<String?>,
    private val onPicked: (lat: Double, lng: Double, label: Place) -> Unit,
) : @Composable () -> Unit {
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
                IconButton(onClick = onDismiss) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                Text(
                    "Location of the scooter",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            OutlinedTextField(
                value = query.value,
                onValueChange = {
                    query.value = it
                    message.value = null
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                placeholder = { Text("Search an address or place") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                trailingIcon = {
                    when {
                        searching.value ->
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp,
                            )

                        // The clear button also empties the suggestions, so the dropdown closes
                        // together with the text.
                        query.value.isNotEmpty() ->
                            IconButton(onClick = {
                                query.value = ""
                                suggestions.value = emptyList()
                            }) {
                                Icon(Icons.Default.Close, "Clear")
                            }
                    }
                },
                singleLine = true,
            )
            Box(modifier = Modifier.fillMaxWidth().weight(1f).padding(top = 8.dp)) {
                // The drag handler is rebuilt only when the viewport or the tile size changes. If
                // it were not remembered, a new lambda on each recomposition would restart the
                // gesture detector mid-drag.
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MapBackground)
                        .pointerInput(
                            viewport,
                            remember<suspend PointerInputScope.() -> Unit>(tilePx) {
                                {
                                    // The pixel delta of a drag is passed to the viewport, which
                                    // turns it into a move of the centre coordinate using the tile
                                    // size.
                                    detectDragGestures(
                                        onDrag = { _, delta -> viewport.panByPixels(delta, tilePx) },
                                    )
                                }
                            },
                        ),
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .clipToBounds(),
                    ) {
                        // The tile set is worked out again on every recomposition from the
                        // viewport and the measured width. A pan or zoom therefore changes which
                        // tiles are drawn and where they go.
                        val tiles = viewport.tiles(widthPx = with(LocalDensity.current) { maxWidth.toPx() }, tilePx = tilePx)
                        Layout(
                            modifier = Modifier.fillMaxSize(),
                            content = {
                                for (tile in tiles) {
                                    Image(
                                        painter = retainedSlippyPainter(tile),
                                        contentDescription = null,
                                        modifier = Modifier.layoutId(tile),
                                    )
                                }
                            },
                        ) { measurables, constraints ->
                            val cell = constraints.copy(minWidth = 0, minHeight = 0)
                            // Each tile is measured with the minimum constraints dropped, so it
                            // keeps its own painter size instead of being stretched to fill the
                            // map area.
                            val placeables = measurables.map { it.measure(cell) }
                            layout(constraints.maxWidth, constraints.maxHeight) {
                                // Placeables come back in the same order as the tiles, so the
                                // index matches each one to its tile. Tiles sit at their pixel
                                // offsets, which can be negative or extend past the edge, and the
                                // clip above trims them.
                                placeables.forEachIndexed { index, placeable ->
                                    placeable.place(tiles[index].x, tiles[index].y)
                                }
                            }
                        }
                    }
                    // The marker is moved up by 14dp, presumably so that its point rather than its
                    // middle sits on the centre coordinate. Whether that is right depends on the
                    // marker's drawing.
                    ScooterMarker(
                        modifier = Modifier.align(Alignment.Center).offset(y = (-14).dp),
                    )
                    // The button is shown only while no searched place is picked.
                    if (picked.value == null) {
                        Button(
                            onClick = {
                                scope.launch {
                                    // Nothing happens if fine location is refused. If no fix
                                    // arrives, the spinner is still reset and the map does not
                                    // move.
                                    if (model.requestFineLocation()) {
                                        locating.value = true
                                        model.track()?.fix()?.let {
                                            viewport.jump(it.latitude, it.longitude, ZOOM_STREET)
                                            // The pick is cleared once the map has jumped to the
                                            // GPS fix, so an older address is not kept for the new
                                            // pin.
                                            picked.value = null
                                        }
                                        // The spinner state is cleared whatever the fix result. It
                                        // stays set only if the coroutine is cancelled between
                                        // setting it and this line.
                                        locating.value = false
                                    }
                                }
                            },
                            enabled = !locating.value,
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(12.dp),
                        ) {
                            if (locating.value) {
                                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                            } else {
                                Icon(Icons.Default.MyLocation, null)
                                Spacer(Modifier.width(6.dp))
                                Text("My location")
                            }
                        }
                    }
                }
                // The suggestion list is drawn after the map in the same Box, so it lies over the
                // top of the map instead of pushing it down.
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
                        LazyColumn {
                            items(suggestions.value) { suggestion ->
                                ListItem(
                                    headlineContent = { Text(suggestion.mainText) },
                                    supportingContent = {
                                        Text(suggestion.secondaryText, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                    },
                                    leadingContent = { Icon(Icons.Default.Place, null) },
                                    modifier = Modifier.clickable {
                                        scope.launch {
                                            // The same session token is used for both the
                                            // suggestion requests and the resolve call. It is
                                            // cleared only after a successful resolve, so a failed
                                            // resolve keeps the session and shows the error
                                            // instead.
                                            places.resolve(suggestion.placeId, session.value).onSuccess {
                                                picked.value = it
                                                // Clearing the query and the suggestions closes the
                                                // dropdown over the map, so the new pin position can
                                                // be seen.
                                                query.value = ""
                                                viewport.jump(it.lat, it.lng, ZOOM_STREET)
                                                suggestions.value = emptyList()
                                                session.value = null
                                            }.onFailure { message.value = it.message }
                                        }
                                    },
                                )
                                HorizontalDivider()
                            }
                        }
                    }
                }
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The picked address only counts while the pin is still on it.
                val pick = picked.value?.takeIf { centreIsPicked(viewport, it) }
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
                message.value?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                Text(
                    "Pinch to zoom · drag the map to put the pin on the scooter",
                    style = MaterialTheme.typography.labelSmall,
                )
                // With no matching pick, the label is built from the centre coordinates, with
                // empty city, postal code and region. The coordinates handed back are always the
                // viewport centre, never the coordinates of the resolved place.
                Button(
                    onClick = {
                        val resolved = pick?.place ?: Place(
                            formatted = "%.5f, %.5f".format(viewport.centerLat, viewport.centerLng),
                            city = "",
                            postalCode = "",
                            region = "",
                        )
                        onPicked(viewport.centerLat, viewport.centerLng, resolved)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                ) {
                    Text("Use this location")
                }
            }
        }
}

private const val ZOOM_STREET = 15
