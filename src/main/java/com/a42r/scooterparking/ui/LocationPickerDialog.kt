package com.a42r.scooterparking.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.a42r.scooterparking.domain.Fix
import com.a42r.scooterparking.domain.Place
import com.a42r.scooterparking.domain.PlacesClient

import kotlinx.coroutines.delay

import java.util.UUID

import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs

/**
 * Holds all picker state across recompositions and hands it to the content; the caller learns the
 * result only through onPicked.
 */
@Composable
internal fun LocationPickerDialog(
    vm: ReportViewModel,
    fix: Fix?,
    onDismiss: () -> Unit,
    onPicked: (lat: Double, lng: Double, place: Place?) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val places: PlacesClient = vm.places
    val tilePx = rememberTilePx()

    // Start centred on the GPS fix if we have one, else central Brisbane.
    val viewport = remember { MapViewport(fix?.lat ?: -27.4698, fix?.lng ?: 153.0251, if (fix != null) PIN_ZOOM else 12) }

    val query = remember { mutableStateOf("") }
    val suggestions = remember { mutableStateOf<List<PlacesClient.Suggestion>>(emptyList()) }
    val searching = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // Session token sent along with each search.
    val session = remember { mutableStateOf(UUID.randomUUID().toString()) }
    val locating = remember { mutableStateOf(false) }
    // The place resolved from a chosen suggestion, if any.
    val picked = remember { mutableStateOf<PlacesClient.Picked?>(null) }

    // Debounce: only hit the network once the user pauses for 300 ms, and only
    // for queries worth searching. A new keystroke cancels the in-flight wait.
    LaunchedEffect(query.value) {
        val q = query.value.trim()
        // Under three characters, stale suggestions are dropped at once instead of lingering until
        // the next long query.
        if (q.length < 3) {
            suggestions.value = emptyList()
            return@LaunchedEffect
        }
        // Because the effect is keyed on the query, a new keystroke cancels it here, so no request
        // is sent until the text has been stable for 300 ms.
        delay(300)
        searching.value = true
        // The search sends the untrimmed text; trimming only decides whether the query is long
        // enough and adds nothing to the request.
        runCatching { places.search(query.value, session.value, fix) }
            .onSuccess { suggestions.value = it }
            // A search cancelled by the next keystroke is no failure: it shows no message.
            .onFailure { if (it !is CancellationException) { message.value = it.message; suggestions.value = emptyList() } }
        // Reached on both success and failure, since the failure is caught; a cancelled wait never
        // sets the flag, so it is never left stuck true.
        searching.value = false
    }

    // A full-screen dialog on its own window.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Light or dark system-bar treatment follows the surface colour: a luminance below one
        // half counts as dark.
        FullScreenDialogWindow(MaterialTheme.colorScheme.surface.luminance() < 0.5f)
        Surface(modifier = Modifier.fillMaxSize()) { LocationPickerContent(
            onDismiss = onDismiss,
            query = query, message = message, searching = searching,
            suggestions = suggestions, viewport = viewport, tilePx = tilePx,
            scope = scope, locating = locating, model = vm, picked = picked,
            places = places, session = session, onPicked = onPicked,
        )() }
    }
}

/**
 * Whether the view is still centred on the picked point (within 1e-5 degrees
 * on both axes).
 */
internal fun centreIsPicked(viewport: MapViewport, picked: PlacesClient.Picked) =
    abs(viewport.centerLat - picked.lat) < 1e-5 && abs(viewport.centerLng - picked.lng) < 1e-5
