package com.a42r.scooterparking.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.a42r.scooterparking.domain.OsmTileCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.floor
import kotlin.math.roundToInt

val MapBackground = Color(0xFFE8E4DD)
const val MIN_ZOOM = 2
const val MAX_ZOOM = 18
const val PIN_ZOOM = 17

/** Tile edge in pixels: 128dp but at least 256px, remembered per density. */
@Composable
fun rememberTilePx(): Float {
    val density = LocalDensity.current
    // The 256px floor keeps a tile from being drawn smaller than its bitmap on low-density
    // screens; at density 3 the 128dp edge becomes 384px.
    return remember(density) { with(density) { 128.dp.toPx() }.coerceAtLeast(256f) }
}

/**
 * OpenStreetMap tile layer for [vp], filling [widthPx] x [heightPx]. Only the tiles that
 * cover the box are placed; rows outside the world are skipped. Purely visual, shared by
 * the pin preview and the zoomable point map.
 * The visible columns can span two world copies — the modulo wraps each request onto a
 * real tile.
 */
@Composable
fun OsmTileLayer(vp: MapViewport, widthPx: Float, heightPx: Float, tilePx: Float) {
    val z = vp.zoom
    val tileCount = 1 shl z
    // Map-plane pixels of the view's top-left corner: the centre in tile units times tilePx, minus
    // half the box. With cx = 10.5, tilePx = 256 and a 512px-wide box, ax = 2688 - 256 = 2432, so
    // the first column is 9.
    val ax = vp.cx * tilePx - widthPx / 2.0 // viewport's top-left corner on the map plane
    val ay = vp.cy * tilePx - heightPx / 2.0
    val minTx = floor(ax / tilePx).toInt()
    // floor of the right edge includes a partly visible last column; if the edge falls exactly on
    // a tile border, one extra fully hidden column is placed.
    val maxTx = floor((ax + widthPx) / tilePx).toInt()
    // Rows are clamped rather than wrapped, since the map repeats only east-west; above the top or
    // below the bottom the background colour shows through.
    val minTy = floor(ay / tilePx).toInt().coerceAtLeast(0)
    val maxTy = floor((ay + heightPx) / tilePx).toInt().coerceAtMost(tileCount - 1)
    val tilePxRounded = with(LocalDensity.current) { tilePx.toDp() }
    for (tx in minTx..maxTx) {
        for (ty in minTy..maxTy) {
            Box(
                modifier = Modifier.offset {
                    IntOffset(
                        ((tx * tilePx) - ax).roundToInt(),
                        ((ty * tilePx) - ay).roundToInt(),
                    )
                },
            ) {
                // The visible column range can run below 0 or past tileCount - 1 when the view
                // spans the antimeridian; the double modulo maps any column onto 0..tileCount-1,
                // e.g. tx = -1 at zoom 2 gives ((-1 % 4) + 4) % 4 = 3, where a single % would give
                // -1.
                Tile(z, ((tx % tileCount) + tileCount) % tileCount, ty, tilePxRounded)
            }
        }
    }
}

/** One tile from the shared cache, or a placeholder while it is missing. */
@Composable
private fun Tile(z: Int, x: Int, y: Int, sizeDp: Dp) {
    // Seeded from the cache, so a tile already held draws on the first frame with no placeholder
    // flash; keyed on the tile coordinates, so a slot that moves to another tile starts afresh
    // from that tile's cache entry instead of keeping the previous tile's image.
    val bitmap by key(z, x, y) { produceState(OsmTileCache.get(z, x, y), z, x, y) {
        // The fetch runs on the IO dispatcher to keep network and disk work off the main thread; a
        // null result leaves the placeholder in place.
        if (value == null) value = withContext(Dispatchers.IO) { loadTileBitmap(z, x, y) }
    } }
    bitmap?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.size(sizeDp),
            contentScale = ContentScale.FillBounds,
        )
    } ?: Box(Modifier.size(sizeDp).background(MapBackground))
}

/** Credit line for the OpenStreetMap tiles. */
@Composable
fun OsmAttribution(modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.padding(4.dp),
        shape = RoundedCornerShape(4.dp),
        color = Color(0xAAFFFFFF),
    ) {
        Text(
            "© OpenStreetMap contributors",
            style = MaterialTheme.typography.labelSmall,
            fontSize = 9.sp,
            color = Color.Black,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }
}

/**
 * A 40dp place marker lifted by half its height, so its tip lands on [LocationMap]'s
 * centre — the centre is the chosen location.
 */
@Composable
fun CentrePin(modifier: Modifier = Modifier) {
    Icon(
        imageVector = Icons.Filled.Place,
        contentDescription = null,
        modifier = modifier.size(40.dp).offset(y = (-20).dp),
        tint = MaterialTheme.colorScheme.error,
    )
}

/**
 * A small embedded map with a pin at the centre. Without [onAdjust] it only previews the
 * spot. With [onAdjust] it becomes interactive: the pin stays fixed at the centre and the
 * map slides under it as you drag; the new centre is reported when the drag ends. A row
 * below labels the drag and offers [onUseGps] when given.
 */
@Composable
fun LocationMap(
    lat: Double,
    lng: Double,
    modifier: Modifier,
    height: Dp = 260.dp,
    onUseGps: (() -> Unit)? = null,
    onAdjust: ((Double, Double) -> Unit)? = null,
) {
    val tilePx = rememberTilePx()
    // Keyed on lat and lng, so a new location from the caller discards any drag offset and
    // recentres at PIN_ZOOM.
    val viewport = remember(lat, lng) { MapViewport(lat, lng, PIN_ZOOM) }
    val dragging = remember { mutableStateOf(false) }

    Column(modifier = modifier) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .clip(RoundedCornerShape(12.dp))
                .background(MapBackground)
                .then(
                    if (onAdjust != null) {
                        // Keyed on viewport so the gesture handler restarts with the new viewport
                        // after a recentre.
                        Modifier.pointerInput(viewport) {
                            // The map slides under the fixed pin; the centre is reported when the
                            // drag ends.
                            detectDragGestures(
                                onDragStart = OnDragStart(dragging),
                                onDragEnd = OnDragEnd(onAdjust, viewport, dragging),
                                onDragCancel = OnDragCancel(dragging),
                                onDrag = OnPan(viewport, tilePx),
                            )
                        }
                    } else {
                        Modifier
                    },
                ),
        ) {
            OsmTileLayer(viewport, constraints.maxWidth.toFloat(), constraints.maxHeight.toFloat(), tilePx)
            CentrePin(Modifier.align(Alignment.Center))
            OsmAttribution(Modifier.align(Alignment.BottomEnd))
        }
        if (onAdjust != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (dragging.value) "Release to set the location…" else "Drag the map to move the pin",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.weight(1f))
                if (onUseGps != null) TextButton(onClick = onUseGps) { GpsButtonText() }
            }
        }
    }
}

/**
 * An interactive map showing a single point with a marker, fitted to the given box.
 * Pinch and drag the map directly; the overlay buttons zoom in, zoom out and recentre
 * on the point.
 */
@Composable
fun ZoomablePointMap(lat: Double, lng: Double, modifier: Modifier) {
    val tilePx = rememberTilePx()
    val viewport = remember(lat, lng) { MapViewport(lat, lng, PIN_ZOOM) }
    BoxWithConstraints(
        modifier = modifier
            .background(MapBackground)
            .pointerInput(viewport) {
                detectTransformGestures(onGesture = OnPanZoom(viewport, tilePx))
            },
    ) {
        val w = constraints.maxWidth.toFloat()
        val h = constraints.maxHeight.toFloat()
        val density = LocalDensity.current
        OsmTileLayer(viewport, w, h, tilePx)

        // The point's screen position, tracking the live centre.
        val (px, py) = viewport.toScreen(lat, lng, w, h, tilePx)
        Icon(
            imageVector = Icons.Filled.Place,
            contentDescription = null,
            modifier = Modifier.offset(PopupOffset(px, density, py)).size(40.dp),
            tint = MaterialTheme.colorScheme.error,
        )

        Column(
            modifier = Modifier.align(Alignment.BottomStart).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SmallFloatingActionButton(onClick = ZoomIn(viewport)) { ZoomInIcon() }
            SmallFloatingActionButton(onClick = ZoomOut(viewport)) { ZoomOutIcon() }
            // Recentres on the point at street zoom.
            SmallFloatingActionButton(onClick = MoveToPoint(viewport, lat, lng)) { RecentreIcon() }
        }
        OsmAttribution(Modifier.align(Alignment.BottomEnd))
    }
}

/** Label of the map's button that goes back to the GPS fix. */
@Composable
fun GpsButtonText() {
    Icon(Icons.Filled.GpsFixed, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Use GPS")
}

@Composable
fun ZoomInIcon() = Icon(Icons.Filled.Add, contentDescription = "Zoom in")

@Composable
fun ZoomOutIcon() = Icon(Icons.Filled.Remove, contentDescription = "Zoom out")

@Composable
fun RecentreIcon() = Icon(Icons.Filled.CenterFocusStrong, contentDescription = "Back to the point")
