/*
 * Lays out the picker's map inside a box whose constraints size the tile layer in pixels. Every
 * child reads or moves the same viewport, so panning, zoom and locating all act on one shared map
 * state. The locate button also shares the caller's coroutine scope and its state holders for the
 * locating flag, the picked place and the message.
 */
package com.a42r.scooterparking.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.a42r.scooterparking.domain.PlacesClient

import kotlinx.coroutines.CoroutineScope

/**
 * The picker's map body: the tile layer, the centre pin, the OSM attribution strip,
 * and a column of small FABs, including the locate button, in the bottom-start corner.
 */
@Composable
internal fun BoxWithConstraintsScope.LocationPickerBoxContent(
    viewport: MapViewport,
    tilePx: Float,
    scope: CoroutineScope,
    locating: MutableState<Boolean>,
    model: ReportViewModel,
    picked: MutableState<PlacesClient.Picked?>,
    message: MutableState<String?>,
) {
    // The layer is drawn first, so the pin, the attribution and the buttons drawn after it sit
    // above the map.
    OsmTileLayer(
        vp = viewport,
        widthPx = constraints.maxWidth.toFloat(),
        heightPx = constraints.maxHeight.toFloat(),
        tilePx = tilePx,
    )
    CentrePin(Modifier.align(Alignment.Center))
    OsmAttribution(Modifier.align(Alignment.BottomEnd))
    Column(
        modifier = Modifier.align(Alignment.BottomStart).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // remember has no keys, so the handler built on first composition keeps the viewport
        // passed then.
        val onZoomIn = remember { PickerZoomIn(viewport) }
        SmallFloatingActionButton(onClick = onZoomIn, content = { ZoomInIcon() })
        val onZoomOut = remember { PickerZoomOut(viewport) }
        SmallFloatingActionButton(
            onClick = onZoomOut,
            content = { ZoomOutIcon() },
        )
        // Unlike the zoom handlers, this action is rebuilt on every recomposition.
        // LocateIcon(locating) returns a composable that is invoked at once inside the button.
        SmallFloatingActionButton(
            onClick = LocateMyLocationAction(scope, locating, model, viewport, picked, message),
            content = { LocateIcon(locating)() },
        )
    }
}
