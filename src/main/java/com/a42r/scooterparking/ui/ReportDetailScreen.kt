/*
 * Shows one saved report picked from History and lets the user act on it. ReportDetailScreen reads
 * the selected report id from the view model's state and looks that report up in the history flow.
 * It lays out the device, the times, a follow-up line fetched in a coroutine, the draft state, the
 * location with map links, photo thumbnails and the email text. Tapping a thumbnail or the map
 * sets a screen-level state value, and that opens FullScreenViewer around ZoomableImage or
 * ZoomablePointMap. Photos are decoded off the main thread through PhotoImage, at a larger size
 * for the viewer than for thumbnails.
 */
package com.a42r.scooterparking.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.a42r.scooterparking.data.Report
import com.a42r.scooterparking.data.ReportStatus
import com.a42r.scooterparking.domain.App
import com.a42r.scooterparking.domain.Fix
import com.a42r.scooterparking.domain.MapLinks
import com.a42r.scooterparking.domain.ReportActions
import com.a42r.scooterparking.domain.ReportFollowUp
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * One saved report the user opened from History. Shows the device (if known), when, where (with
 * map links), the photos, and the email that went out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportDetailScreen(vm: ReportViewModel) {
    val state by vm.state.collectAsState()
    val reports by vm.history.collectAsState()
    // The report is found by id in the history list, so it is null when no id is selected or when
    // the report is no longer in the list; the body then shows "Report not found." and the viewers
    // get no Save button.
    val report = reports.firstOrNull { it.id == state.selectedReportId }

    val context = LocalContext.current
    // A photo (or the location map) opened full-screen.
    var fullscreenPhoto by remember { mutableStateOf<File?>(null) }
    // Holds the point as lat to lng; a non-null value opens the full-screen map below the
    // Scaffold.
    var fullscreenMap by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The two savers differ only in how they report back. The full-screen viewer is a separate
    // Dialog window drawn over the Scaffold, so a snackbar there would be hidden and a Toast is
    // used instead.
    val saveAll = rememberPhotoSaver { msg -> scope.launch { snackbar.showSnackbar(msg) } }
    // Save a single photo straight from the full-screen viewer.
    val saveOne = rememberPhotoSaver { msg -> Toast.makeText(context, msg, Toast.LENGTH_LONG).show() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(report?.brand ?: "Report") },
                navigationIcon = {
                    IconButton(onClick = { vm.closeReport() }) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        if (report == null) {
            Box(Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Report not found.")
            }
            // Ends only this content lambda; the full-screen viewers after the Scaffold are still
            // composed.
            return@Scaffold
        }
        // Remembered so the pattern is not rebuilt on each recomposition; it uses the default
        // locale for day and month names.
        val df = remember { SimpleDateFormat("EEE d MMM yyyy, HH:mm", Locale.getDefault()) }
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Brand and "#id" are joined with a space, skipping nulls. A null brand with deviceId
            // "123" gives "#123", and both null give an empty string, which the next line shows as
            // "Unknown device".
            val title = listOfNotNull(report.brand, report.deviceId?.let { "#$it" }).joinToString(" ")
            Text(title.ifBlank { "Unknown device" }, style = MaterialTheme.typography.headlineSmall)
            // The chip's click does nothing; it only marks the report as urgent.
            if (report.urgent) AssistChip(
                onClick = {},
                label = { Text("Urgent") },
                leadingIcon = { Icon(Icons.Filled.Warning, contentDescription = null) },
            )
            // The sent time and the recipient each add their own line only when present; a blank
            // recipient is dropped.
            Text(
                "${statusLabel(report.status)} · seen ${df.format(Date(report.createdAt))}" +
                    (report.sentAt?.let { "\nSent ${df.format(Date(it))}" } ?: "") +
                    (report.recipient.takeIf { it.isNotBlank() }?.let { "\nTo: $it" } ?: ""),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            // Extra status line, looked up again whenever the report or its status changes.
            var followUp by remember(report.id) { mutableStateOf<String?>(null) }
            // Keyed on status as well as id. If the refresh stores a new status and it comes back
            // through history, the changed key runs the lookup again with the new status.
            LaunchedEffect(report.id, report.status) {
                followUp = followUpLine(context, report, df)
            }
            followUp?.let {
                Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
            }

            // Only statuses in ReportStatus.DRAFTS get the AI state line and the button that hands
            // the report back to the view model to finish.
            if (report.status in ReportStatus.DRAFTS) {
                draftStateLine(report)?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                Button(onClick = { vm.resumeDraft(report) }, modifier = Modifier.fillMaxWidth()) {
                    Text("Finish draft")
                }
            }

            // Location: a map marking the spot, plus open-in links.
            val lat = report.lat
            val lng = report.lng
            if (lat != null && lng != null) {
                // Null address parts are skipped. When all three are null, the coordinates are
                // shown to six places with Locale.US, so the decimal mark is always a dot: -33.5,
                // 151.25 becomes "-33.500000, 151.250000".
                val place = listOfNotNull(report.addressRoad, report.addressCity, report.addressState)
                    .joinToString(", ").ifBlank { "%.6f, %.6f".format(Locale.US, lat, lng) }
                Text(place, style = MaterialTheme.typography.titleSmall)
                // Remembered per point so clickable gets the same lambda on each recomposition.
                val openMap = remember(lat, lng) { { fullscreenMap = lat to lng } }
                LocationMap(lat, lng, Modifier.fillMaxWidth().clickable(onClick = openMap), 220.dp)
                Text("Tap the map or a photo to open it full screen — pinch to zoom.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    // Both buttons take equal width through weight(1f).
                    OutlinedButton(onClick = { openInOsmAnd(context, lat, lng) },
                        modifier = Modifier.weight(1f)) { Text("OsmAnd") }
                    OutlinedButton(onClick = { openInGoogleMaps(context, lat, lng) },
                        modifier = Modifier.weight(1f)) { Text("Google Maps") }
                }
            } else {
                Text("No location recorded.", style = MaterialTheme.typography.bodySmall)
            }

            // Photos — tap opens full-screen viewer.
            val photos = remember(report.photosJson) { photoFiles(report) }
            Text("Photos", style = MaterialTheme.typography.titleSmall)
            if (photos.isEmpty()) {
                // An empty list on an archived report is explained as removed; for any other
                // status it just reads "No photos."
                Text(
                    if (report.status == ReportStatus.ARCHIVED) "Photos removed when the report was archived." else "No photos.",
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(photos) { f ->
                        PhotoThumb(file = f, size = 120.dp, onClick = { fullscreenPhoto = f })
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Passes null as the photo, where the full-screen viewer's Save passes the one
                    // file it shows.
                    val onSaveAll = remember(saveAll, report) { { saveAll(report, null) } }
                    OutlinedButton(onClick = onSaveAll, modifier = Modifier.weight(1f)) {
                        Text("Save photos")
                    }
                    OutlinedButton(
                        onClick = { if (!sharePhotos(context, report)) scope.launch { snackbar.showSnackbar("No photos to share.") } },
                        modifier = Modifier.weight(1f),
                    ) {
                        Text("Share")
                    }
                }
            }
            // Shown whenever the purge time is set, whether or not any photos are still listed.
            if (report.originalsPurgedAt != null) {
                Text(
                    "Showing the photos as sent — the full-size originals were removed from this phone 48 hours after sending.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            // The email card appears if either the subject or the body has text.
            if (report.subject.isNotBlank() || report.body.isNotBlank()) {
                Text("Email", style = MaterialTheme.typography.titleSmall)
                OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(report.subject)
                        Text(report.body, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }

    // Drawn outside the Scaffold, so the Dialog covers the whole screen, top bar included.
    fullscreenPhoto?.let { photo ->
        FullScreenViewer(onClose = { fullscreenPhoto = null }, background = Color.Black) {
            ZoomableImage(photo, Modifier.fillMaxSize())
            if (report != null) {
                // Sits top-left because FullScreenViewer puts Close top-right, and it clears the
                // status bar the same way.
                FilledTonalIconButton(
                    onClick = { saveOne(report, photo) },
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .windowInsetsPadding(WindowInsets.statusBars)
                        .padding(12.dp),
                ) { Text("Save") }
            }
        }
    }

    // The location map, full-screen.
    fullscreenMap?.let { (la, ln) ->
        FullScreenViewer(onClose = { fullscreenMap = null }, background = MapBackground) {
            ZoomablePointMap(la, ln, Modifier.fillMaxSize())
        }
    }
}

/**
 * A true full-screen viewer (edge to edge, not a centered dialog card) with a Close button in
 * the top-right.
 */
@Composable
private fun FullScreenViewer(
    onClose: () -> Unit,
    background: Color,
    content: @Composable BoxScope.() -> Unit,
) {
    // usePlatformDefaultWidth = false lets the content go past the usual dialog width, and
    // decorFitsSystemWindows = false lets it draw behind the system bars. That is why the buttons
    // pad themselves by the status bar insets.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Hosted in the window's Dialog; make it full-screen rather than a centered card.
        FullScreenDialogWindow(background.luminance() < 0.5f)
        Box(
            Modifier.fillMaxSize().background(background),
        ) {
            content()
            // Declared after content so it is drawn above it in the Box.
            FilledTonalIconButton(
                onClick = onClose,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(12.dp),
            ) { Text("Close") }
        }
    }
}

/** Pinch-zoom + pan image, double-tap to toggle zoom. */
@Composable
private fun ZoomableImage(file: File, modifier: Modifier) {
    // All three values are remembered per composition of the viewer, so each time a photo opens it
    // starts unzoomed and centred.
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    var containerSize by remember { mutableStateOf(IntSize.Zero) }

    // Keep a zoomed image from being panned off-screen.
    fun clamp(o: Offset, s: Float): Offset {
        // The graphics layer scales about the centre, so each side overhangs by half the growth.
        // With a width of 1000 and scale 2, maxX = 500. At scale 1 the limit is 0, which pins the
        // offset to zero, and it stays zero until the size is known.
        val maxX = containerSize.width * (s - 1f) / 2f
        val maxY = containerSize.height * (s - 1f) / 2f
        return Offset(o.x.coerceIn(-maxX, maxX), o.y.coerceIn(-maxY, maxY))
    }

    Box(
        modifier = modifier
            .onSizeChanged { containerSize = it }
            .pointerInput(Unit) {
                // A double tap toggles between fit (scale 1, centred) and a 2× zoom that keeps the
                // current offset within the new bounds.
                detectTapGestures(onDoubleTap = {
                    if (scale > 1f) {
                        scale = 1f
                        offset = Offset.Zero
                    } else {
                        scale = 2f
                        offset = clamp(offset, scale)
                    }
                })
            }
            .pointerInput(Unit) {
                // Zoom multiplies the scale and then clamps it to 1–5: a 1.5 pinch at scale 4
                // gives 6, stored as 5. The pan is added before clamping, so the image cannot
                // leave the container.
                detectTransformGestures { _, pan, zoom, _ ->
                    scale = (scale * zoom).coerceIn(1f, 5f)
                    offset = clamp(offset + pan, scale)
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // Decoded larger than the thumbnails so zooming stays sharp.
        PhotoImage(
            file = file,
            maxDim = 2560,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(scaleX = scale, scaleY = scale, translationX = offset.x, translationY = offset.y),
            scale = ContentScale.Fit,
        )
    }
}

/**
 * The when has no else branch, so a new ReportStatus value fails to compile until it gets a label
 * here.
 */
fun statusLabel(s: ReportStatus): String = when (s) {
    ReportStatus.SENT -> "Sent"
    ReportStatus.HANDED_OFF_TO_MAIL_APP -> "Handed to mail app"
    ReportStatus.DRAFTED_GMAIL -> "Gmail draft"
    ReportStatus.SEND_FAILED -> "Send failed"
    ReportStatus.CANCELLED -> "Cancelled"
    ReportStatus.ARCHIVED -> "Archived"
    ReportStatus.RESOLVED -> "Resolved"
    ReportStatus.DRAFT -> "Draft"
    ReportStatus.AWAITING_CONFIRMATION -> "Awaiting email confirmation"
    ReportStatus.LODGED -> "Lodged (moderation)"
    ReportStatus.AI_PENDING -> "Draft · waiting for AI"
    ReportStatus.AI_READY -> "Draft · ready to finish"
}

/**
 * Where a report lodged with the website stands, pulled from the website first (a change is
 * stored, so the screen shows the new status); null for any other report.
 */
private suspend fun followUpLine(context: Context, report: Report, df: DateFormat): String? {
    // Only reports that have a website reference get a line; every other report returns null
    // before any refresh is tried.
    if (ReportActions.websiteRef(report) == null) return null
    // A null from refreshStatus falls back to the status already stored on the report.
    val status = ReportFollowUp(App.init(context)).refreshStatus(report) ?: report.status
    // The lodge time is added only when lodgedAt is set, in the screen's date format.
    val lodged = "Lodged with the website" + (report.lodgedAt?.let { " ${df.format(Date(it))}" } ?: "")
    // Statuses other than these three give no line, even for a report lodged with the website.
    return when (status) {
        ReportStatus.AWAITING_CONFIRMATION -> "$lodged — confirm it from the email the website sent you."
        ReportStatus.LODGED -> "$lodged — waiting for moderation before it goes to the operator."
        ReportStatus.SENT -> "$lodged and forwarded to the operator."
        else -> null
    }
}

/** What the AI has done with a draft's photos; null for a report that isn't a draft. */
private fun draftStateLine(r: Report): String? = when (r.status) {
    // The attempt count appears only after at least one try, with the last error when it is not
    // blank. Two attempts with error "timeout" give "Waiting for the AI to read the photos (tried
    // 2×: timeout)."; no attempts give the bare sentence.
    ReportStatus.AI_PENDING -> "Waiting for the AI to read the photos" +
        (if (r.aiAttempts > 0) " (tried ${r.aiAttempts}×" + r.aiLastError.ifBlank { null }?.let { ": $it" }.orEmpty() + ")" else "") + "."
    // A blank model name drops the parenthesis.
    ReportStatus.AI_READY -> "The AI has read the photos" + r.aiModel.ifBlank { null }?.let { " ($it)" }.orEmpty() +
        " — check the details and send it."
    else -> null
}

/** [file] decoded with its longest side at most about [maxDim], upright; null when unreadable. */
private fun decodeBitmap(file: File, maxDim: Int): Bitmap? = App.get().photoStore.thumbnail(file, maxDim)

/**
 * photosJson is a JSON array of file paths. A malformed array or a non-string entry makes
 * runCatching return an empty list instead of throwing into composition.
 */
private fun photoFiles(r: Report): List<File> = runCatching {
    val a = JSONArray(r.photosJson)
    (0 until a.length()).map { File(a.getString(it)) }.filter { it.isFile }
}.getOrElse { emptyList() }

/**
 * Decoded at 480 and cropped to fill the square, where the viewer decodes at 2560 and fits the
 * whole photo.
 */
@Composable
private fun PhotoThumb(file: File, size: Dp, onClick: () -> Unit) {
    PhotoImage(
        file = file,
        maxDim = 480,
        modifier = Modifier.size(size).clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick),
        scale = ContentScale.Crop,
    )
}

/** A bounded bitmap at `maxDim`, decoded off the main thread. */
@Composable
private fun PhotoImage(
    file: File,
    maxDim: Int,
    modifier: Modifier,
    scale: ContentScale,
) {
    // Keyed on file and maxDim, so the bitmap is decoded again on Dispatchers.IO only when either
    // changes. It stays null while loading.
    val bmp = produceState<Bitmap?>(initialValue = null, file, maxDim) {
        value = withContext(Dispatchers.IO) { decodeBitmap(file, maxDim = maxDim) }
    }.value
    // A null bitmap, whether still loading or unreadable, draws a dark grey box of the same size
    // so the layout does not jump.
    if (bmp != null) {
        Image(
            bitmap = bmp.asImageBitmap(),
            contentDescription = null,
            modifier = modifier,
            contentScale = scale,
        )
    } else {
        Box(modifier.background(Color.DarkGray))
    }
}

/**
 * Open a point in OsmAnd: a geo: intent aimed at each OsmAnd package in turn, falling back to
 * the OsmAnd web link.
 */
private fun openInOsmAnd(context: Context, lat: Double, lng: Double) {
    // The point is written with Kotlin's Double toString: -33.5, 151.25 gives
    // "geo:-33.5,151.25?z=17&q=-33.5,151.25".
    val geo = Uri.parse("geo:$lat,$lng?z=17&q=$lat,$lng")
    // net.osmand.plus is tried before net.osmand; the first one that starts ends the function.
    for (pkg in listOf("net.osmand.plus", "net.osmand")) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, geo).apply {
                setPackage(pkg)
                // NEW_TASK lets the activity start even when the context is not an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
            return
        } catch (_: ActivityNotFoundException) {
            // not installed — try the next package, then fall back
        }
    }
    // Reached only when neither package could take the geo intent.
    openUrl(context, MapLinks.osmand(Fix(lat, lng)))
}

/**
 * The Maps app is asked to open the web URL; when it is absent, the same URL goes to any app that
 * can view it.
 */
private fun openInGoogleMaps(context: Context, lat: Double, lng: Double) {
    val url = MapLinks.google(Fix(lat, lng))
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            setPackage("com.google.android.apps.maps")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    } catch (_: ActivityNotFoundException) {
        openUrl(context, url)
    }
}

/**
 * Every failure is swallowed, so the tap simply does nothing when no app can open the link.
 */
private fun openUrl(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Throwable) {
        // no app can open it — ignore
    }
}
