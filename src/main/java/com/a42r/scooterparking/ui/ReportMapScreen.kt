/*
 * Filters the view model's report history to located reports in the chosen period and draws them
 * as heat washes and dots over an OpenStreetMap tile layer. The filtered list flows into HeatMap,
 * where one remembered MapViewport is shared by the gestures, the +/-/Fit buttons, the tap
 * hit-test and the Canvas projection. The laid-out size is published through sizePx after
 * composition, and fitToReports does nothing until that size is non-zero. The fit effect therefore
 * re-runs once layout supplies a real size.
 */
package com.a42r.scooterparking.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.a42r.scooterparking.R
import com.a42r.scooterparking.data.Report
import com.a42r.scooterparking.domain.Mercator

/**
 * HeatCore is both the gradient centre and the solid dot colour, so changing it changes both.
 */
private val HeatCore = Color(0x99E53935)   // warm where reports cluster
private val HeatMid  = Color(0x55FF9800)

/** Map of every located report as a light heat wash with dots, on the shared
 *  embedded OpenStreetMap background. Time-range chips filter the data;
 *  pinch/drag/+/-/Fit browse it. Tapping a dot opens that report.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportMapScreen(vm: ReportViewModel) {
    val state by vm.state.collectAsState()
    // The history feeds the map, while state only supplies the device fix used as the starting
    // position.
    val hist by vm.history.collectAsState()

    // Only reports with a location make sense on a map. Saveable so the chip
    // selection survives configuration changes.
    var period by rememberSaveable { mutableStateOf(Period.All) }
    // Recomputed only when hist or period changes, and the cutoff uses the clock at that moment.
    // For example, a days value of 7 keeps reports created in the last 604,800,000 ms, and null
    // keeps everything.
    val located = remember(hist, period) {
        val cutoff = period.days?.let { System.currentTimeMillis() - it * 86_400_000L }
        hist.filter {
            // Dropping null coordinates here is what keeps the later lat!! and lng!! calls in
            // HeatMap and fitToReports from throwing.
            it.lat != null && it.lng != null && (cutoff == null || it.createdAt >= cutoff)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.report_map_title)) },
                navigationIcon = {
                    IconButton(onClick = { vm.backToList() }) {
                        val l = stringResource(R.string.back)
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, l, Modifier.semantics { contentDescription = l })
                    }
                },
            )
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Chips appear in Period declaration order, and exactly one is selected.
                Period.entries.forEach { p ->
                    FilterChip(
                        selected = period == p,
                        onClick = { period = p },
                        label = { Text(stringResource(p.label)) },
                    )
                }
                Spacer(Modifier.weight(1f))
                // Pluralises by hand: 1 gives "1 report", while 0 or 3 give "0 reports" or "3
                // reports".
                Text(
                    "${located.size} report${if (located.size == 1) "" else "s"}",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The fallback position only matters on HeatMap's first composition, because the
            // viewport is remembered without keys.
            HeatMap(
                reports = located,
                fallbackLat = state.fix?.lat,
                fallbackLng = state.fix?.lng,
                onOpen = { vm.open(it) },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

@Composable
private fun HeatMap(
    reports: List<Report>,
    fallbackLat: Double?,
    fallbackLng: Double?,
    onOpen: (Report) -> Unit,
    modifier: Modifier,
) {
    val tilePx = rememberTilePx()
    val density = LocalDensity.current
    val heatPx = with(density) { 30.dp.toPx() }
    val dotPx = with(density) { 4.dp.toPx() }
    // A tap counts as hitting a dot within this radius, which is far larger than the 4 dp dot so
    // small dots stay easy to hit.
    val tapSlopPx = with(density) { 24.dp.toPx() }
    // Start on the device's last fix if we have one, otherwise zoomed out
    // to the whole world.
    val viewport = remember {
        // With no fix it starts at 20, 0 at zoom 2. Later fixes never move it, because it is never
        // recreated.
        MapViewport(
            lat = fallbackLat ?: 20.0,
            lng = fallbackLng ?: 0.0,
            zoom = if (fallbackLat != null) 13 else 2,
        )
    }
    // Stays at 0 by 0 until the first layout, which fitToReports treats as not ready.
    var sizePx by remember { mutableStateOf(0f to 0f) }

    // Auto-fit to the data whenever what's mapped (or its size) changes — switching
    // the period chip refocuses on the remaining reports. Pan/zoom afterwards.
    LaunchedEffect(reports, sizePx) { fitToReports(reports, viewport, sizePx, tilePx) }

    BoxWithConstraints(
        // Clipped, so tiles reaching past the box don't paint over the period chips and the count.
        modifier = modifier
            .clipToBounds()
            .background(MapBackground)
            .pointerInput(Unit) {  // pinch/zoom + drag
                // Multiplies the per-event zoom factors together until they reach a whole zoom
                // step, then resets.
                var acc = 1f
                detectTransformGestures { _, pan, zoom, _ ->
                    acc *= zoom
                    var step = 0; var f = acc
                    // For example, acc 3.2 halves to 1.6 and then 0.8, so step is 2. acc 0.7
                    // doubles to 1.4, so step is -1. Anything between 0.75 and 1.5 keeps
                    // accumulating.
                    while (f >= 1.5f) { f /= 2f; step++ }
                    while (f <= 0.75f) { f *= 2f; step-- }
                    if (step != 0) { viewport.zoomBy(step); acc = 1f }
                    // Pan applies on every event, whether or not the zoom changed.
                    viewport.panPx(pan.x, pan.y, tilePx)
                }
            }
            .pointerInput(reports) {  // tap a dot → open that report
                // Keyed on reports so the handler sees the current list. When dots overlap, the
                // first in list order wins.
                detectTapGestures(onTap = { tap ->
                    val t = tilePx
                    reports.firstOrNull { r ->
                        val (fx, fy) = viewport.worldFrac(r.lat!!, r.lng!!)
                        // Both the dot and the tap are taken relative to the view centre in
                        // pixels, the same projection the Canvas uses, so the difference is the
                        // tap-to-dot offset.
                        val dx = fx * t - viewport.cx * t - (tap.x - size.width / 2f)
                        val dy = fy * t - viewport.cy * t - (tap.y - size.height / 2f)
                        dx * dx + dy * dy <= tapSlopPx * tapSlopPx
                    }?.let(onOpen)
                })
            },
    ) {
        // Read the size for drawing and publish it for the fit effect
        // outside composition (no state write mid-composition).
        val wPx = constraints.maxWidth.toFloat(); val hPx = constraints.maxHeight.toFloat()
        // Runs after composition commits, so the state write does not happen mid-composition.
        SideEffect { sizePx = wPx to hPx }
        OsmTileLayer(viewport, wPx, hPx, tilePx)

        Canvas(Modifier.fillMaxSize()) {
            val v = viewport; val t = tilePx
            val centres = reports.map { r ->
                val (fx, fy) = v.worldFrac(r.lat!!, r.lng!!)
                // The offset from the viewport centre is scaled by tilePx and shifted by half the
                // view, so a report at the viewport centre lands at (wPx/2, hPx/2).
                Offset((fx * t - v.cx * t + wPx / 2f).toFloat(), (fy * t - v.cy * t + hPx / 2f).toFloat())
            }
            // Heat wash first, then the dots on top so every report stays visible.
            for (c in centres) {
                // The gradient radius equals the circle radius, so each wash fades to transparent
                // at its edge. Overlapping washes stack their alpha, which makes clusters look
                // warmer.
                drawCircle(Brush.radialGradient(listOf(HeatCore, HeatMid, Color.Transparent), c, heatPx), heatPx, c)
            }
            for (c in centres) drawCircle(HeatCore, dotPx, c)
        }

        // The message is drawn over the map, which stays browsable underneath it.
        if (reports.isEmpty()) {
            Surface(
                tonalElevation = 3.dp,
                shape = MaterialTheme.shapes.medium,
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
            ) { Text(stringResource(R.string.report_map_empty), Modifier.padding(16.dp)) }
        }

        // Zoom in / zoom out / fit controls, plus the map attribution.
        Column(
            Modifier.align(Alignment.TopEnd).padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SmallFloatingActionButton(onClick = { viewport.zoomIn() }) { Text("+") }
            SmallFloatingActionButton(onClick = { viewport.zoomOut() }) { Text("-") }
            // Uses the last published size, so it does nothing before the first layout or when the
            // filter leaves no reports.
            SmallFloatingActionButton(onClick = { fitToReports(reports, viewport, sizePx, tilePx) }) { Text("Fit") }
        }
        OsmAttribution(Modifier.align(Alignment.BottomEnd))
    }
}

/**
 * Centres the viewport on the middle of the reports' bounding box and picks a zoom so the box fits
 * the view.
 */
private fun fitToReports(
    reports: List<Report>, viewport: MapViewport, sizePx: Pair<Float, Float>, tilePx: Float,
) {
    val (w, h) = sizePx
    // An empty list has no bounding box, and a zero width means layout has not happened yet.
    if (reports.isEmpty() || w <= 0f) return
    val lats = reports.map { it.lat!! }
    val lngs = reports.map { it.lng!! }
    val lat0 = (lats.min() + lats.max()) / 2.0
    val lng0 = (lngs.min() + lngs.max()) / 2.0
    // Highest zoom at which the reports' bounding box fills at most 80% of the view.
    val maxZoom = (17 downTo 2).firstOrNull { z ->
        val sx = Mercator.xFrac(lngs.max(), z) - Mercator.xFrac(lngs.min(), z)
        // Subtracts the max latitude's value from the min latitude's, because Mercator y grows
        // southward; this keeps sy non-negative.
        val sy = Mercator.yFrac(lats.min(), z) - Mercator.yFrac(lats.max(), z)
        // For example, in a 1000 by 600 px view the box must span at most 800 by 480 px. Zooms are
        // tried from 17 down and the first that fits wins, with 2 as the fallback.
        sx * tilePx <= w * 0.8 && sy * tilePx <= h * 0.8
    } ?: 2
    viewport.moveTo(lat0, lng0, maxZoom)
}
