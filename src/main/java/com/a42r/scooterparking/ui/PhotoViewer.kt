package com.a42r.scooterparking.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.a42r.scooterparking.domain.NormBox
import com.a42r.scooterparking.domain.PhotoPrivacy
import com.a42r.scooterparking.domain.PrivacyFinding
import com.a42r.scooterparking.domain.RedactBox
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Full-screen viewer of the report's [photos], opened on [initialPhoto]: pinch or double-tap to
 * zoom, drag down to close, a tap hides the boxes drawn over what will be blurred. "As sent"
 * shows a photo that will be blurred as it goes out. Each detected finding can be kept visible
 * ([setOverride]); the photo can be blurred by hand ([onEdit]), removed after a confirm,
 * replaced ([onReplace]) and used for the vehicle ID ([onUseForId]); a null handler leaves its
 * action out.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PhotoViewer(
    photos: List<File>,
    initialPhoto: File,
    privacy: (File) -> PhotoPrivacy?,
    onEdit: (File) -> Unit,
    onRemove: (File) -> Unit,
    onClose: () -> Unit,
    onReplace: ((File, Boolean) -> Unit)? = null,
    setOverride: ((File, PrivacyFinding, Boolean) -> Unit)? = null,
    onUseForId: ((File) -> Unit)? = null,
    isIdPhoto: (File) -> Boolean = { false },
    isPrimary: Boolean = false,
) {
    // Keyed on the initial photo, so a host that moves on to another photo (after a removal)
    // starts the viewer there.
    var current by remember(initialPhoto) { mutableStateOf(initialPhoto) }
    // -1 when current is no longer in photos: the title then reads "Photo 0 of n" and both arrows
    // are disabled.
    val index = photos.indexOf(current)
    // Null privacy means no boxes, no findings and no "As sent" chip.
    val p = privacy(current)
    val confirm = rememberInlineConfirm()
    val menu = remember { mutableStateOf(false) }
    // "As sent" is offered only for a photo that will be blurred, and starts off for each photo.
    var sent by remember(current) { mutableStateOf(false) }
    // Also needs willBlur, so "As sent" stops applying if the photo will no longer be blurred.
    val asSent = sent && p?.willBlur == true
    // A single tap hides or shows the boxes.
    var showBoxes by remember { mutableStateOf(true) }
    // What will be blurred, and what was found but stays visible.
    val boxes = if (p?.willBlur == true) p.editorStart().boxes else emptyList()
    // Kept holds the findings overridden to stay visible, plus every detected box when the photo
    // is kept as is.
    val kept = p?.let { it.editorOverridden() + if (it.keptAsIs) it.editorStart().boxes else emptyList() }.orEmpty()
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        FullScreenDialogWindow()
        Column(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .windowInsetsPadding(WindowInsets.systemBars)
                // A tap anywhere but the confirm pill cancels a pending remove.
                .inlineConfirmScope(confirm),
        ) {
            // Top bar: close, position, remove.
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "Close", tint = Color.White) }
                Text(
                    "Photo ${index + 1} of ${photos.size}", Modifier.weight(1f),
                    color = Color.White, style = MaterialTheme.typography.titleMedium,
                )
                // The key carries the path, so a pending remove belongs to one photo; after moving
                // to another photo the bin shows again.
                val key = "remove:" + current.absolutePath
                if (confirm.isPending(key)) {
                    RemoveConfirmPill("this photo", confirm, key, RemoveAction(onRemove, current)::invoke)
                } else {
                    IconButton(onClick = RequestConfirmAction(confirm, key)::invoke) {
                        Icon(Icons.Filled.Delete, "Remove this photo", tint = Color.White)
                    }
                }
            }
            ZoomablePhoto(
                current, "Photo ${index + 1} of ${photos.size}", p, asSent, showBoxes, boxes, kept,
                onTap = { showBoxes = !showBoxes }, onClose = onClose,
                modifier = Modifier.weight(1f).fillMaxWidth(),
            )
            // Previous and next, for more than one photo.
            if (photos.size > 1) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    IconButton(onClick = { current = photos[index - 1] }, enabled = index > 0) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Previous photo", tint = Color.White)
                    }
                    // With 3 photos, Next is enabled at index 0 and 1 only, and never at -1.
                    IconButton(onClick = { current = photos[index + 1] }, enabled = index in 0 until photos.lastIndex) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Next photo", tint = Color.White)
                    }
                }
            }
            // What was found in this photo; each finding can be kept visible.
            if (p != null && p.detected.isNotEmpty()) {
                // Without setOverride the findings are listed with no way to toggle them.
                PrivacyFindingRows(p.detected, setOverride?.let { PrivacyCardFindingToggle(it, current) }, Color.White)
            }
            FlowRow(
                Modifier.fillMaxWidth().padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (p?.willBlur == true) {
                    FilterChip(
                        selected = sent, onClick = { sent = !sent }, label = { Text("As sent") },
                        colors = FilterChipDefaults.filterChipColors(labelColor = Color.White),
                    )
                }
                OutlinedButton(onClick = { onEdit(current) }) { Text("Blur / redact", color = Color.White) }
                if (onReplace != null) {
                    Box {
                        // Opening the Replace menu cancels a pending remove first.
                        OutlinedButton(onClick = CancelConfirmAndOpenMenu(confirm, menu)::invoke) { Text("Replace", color = Color.White) }
                        DropdownMenu(expanded = menu.value, onDismissRequest = CloseMenuAction(menu)::invoke) {
                            with(ReplaceMenuContent(onReplace, current, menu)) { invoke() }
                        }
                    }
                }
                if (onUseForId != null) {
                    OutlinedButton(onClick = { onUseForId(current) }) {
                        with(OutlinedButtonLabel(isPrimary, isIdPhoto, current)) { invoke() }
                    }
                }
            }
        }
    }
}

/**
 * The photo, fitted and centred, under the viewer's gestures: pinch and double tap zoom, a drag
 * pans a zoomed photo, a downward drag at 1x closes past a fifth of the height. Zoomed in past
 * what the decoded photo holds, a sharper tile of the visible part is drawn over it.
 */
@Composable
private fun ZoomablePhoto(
    file: File,
    label: String,
    privacy: PhotoPrivacy?,
    sent: Boolean,
    showBoxes: Boolean,
    boxes: List<RedactBox>,
    kept: List<RedactBox>,
    onTap: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier,
) {
    BoxWithConstraints(modifier.clipToBounds(), contentAlignment = Alignment.Center) {
        val cw = constraints.maxWidth.toFloat()
        val ch = constraints.maxHeight.toFloat()
        val screenPx = maxOf(cw, ch).toInt().coerceAtLeast(1)
        // Rebuilt when the privacy changes, so "As sent" follows the latest blur.
        val base by produceState<Bitmap?>(null, file, sent, privacy) {
            value = withContext(Dispatchers.IO) { loadZoomableBase(sent, file, privacy, screenPx.coerceIn(800, 2048)) }
        }
        val b = base
        // Until the decode is ready only a spinner shows, and the state below is not created yet.
        if (b == null) {
            CircularProgressIndicator(color = Color.White)
            return@BoxWithConstraints
        }
        // Fit inside the area: a 4000×3000 photo (ratio 1.33) in 1080×1920 gets fitW 1080, fitH
        // 810; in 2400×1080 it gets fitW 1440, fitH 1080.
        val ratio = b.width.toFloat() / b.height
        val fitW = if (cw / ch > ratio) ch * ratio else cw
        val fitH = fitW / ratio
        // Zoom, pan, sharper tile and dismiss drag start over for each file.
        val scale = remember(file) { mutableFloatStateOf(1f) }
        val offset = remember(file) { mutableStateOf(Offset.Zero) }
        val tile = remember(file) { mutableStateOf<Pair<NormBox, Bitmap>?>(null) }
        var dismissY by remember(file) { mutableFloatStateOf(0f) }
        val scope = rememberCoroutineScope()
        val measurer = rememberTextMeasurer()
        // Restarts on every zoom or pan change, so a tile load still running mid-gesture is
        // cancelled and started again.
        LaunchedEffect(b, scale.floatValue, offset.value, sent) {
            ZoomTileLoad(sent, fitW, b, cw, ch, fitH, tile, scale, offset, file, screenPx).run()
        }
        val density = LocalDensity.current
        Image(
            b.asImageBitmap(), null,
            Modifier
                .size(with(density) { fitW.toDp() }, with(density) { fitH.toDp() })
                .graphicsLayer(dismissLayerBlock(dismissY, scale, offset)),
            contentScale = ContentScale.FillBounds,
        )
        // The overlay fills the area and is given the same fit, scale, offset and dismiss shift as
        // the image, so the boxes stay over it.
        Canvas(
            Modifier.fillMaxSize(),
            onDraw = drawPhotoOverlay(fitW, fitH, cw, ch, dismissY, showBoxes, sent, kept, boxes, scale, offset, tile, measurer),
        )
        // Scale 2.5 reads "Zoomed to 250%"; exactly 100% or below reads "Not zoomed".
        val percent = (scale.floatValue * 100).roundToInt()
        // Drags and pinches go to one pointerInput, taps to the other. Both restart when the file
        // or layout sizes change.
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(file, fitW, fitH, cw, ch) {
                    // Releasing a downward drag closes past a fifth of the height, 400 px on a
                    // 2000 px area; otherwise the photo snaps back to 0.
                    trackGestures(
                        cw, ch,
                        onDismissDrag = { dismissY = it },
                        onDismissEnd = { if (dismissY > ch / 5f) onClose() else dismissY = 0f },
                        scale, offset, fitW, fitH,
                    )
                }
                .pointerInput(file, fitW, fitH, cw, ch) { handleZoomTaps(scale, cw, ch, scope, offset, fitW, fitH, onTap) }
                .semantics {
                    contentDescription = label
                    stateDescription = if (percent > 100) "Zoomed to $percent%" else "Not zoomed"
                },
        )
    }
}
