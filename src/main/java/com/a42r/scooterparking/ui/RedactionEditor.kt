package com.a42r.scooterparking.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.a42r.scooterparking.domain.BoxSource
import com.a42r.scooterparking.domain.PhotoPrivacy
import com.a42r.scooterparking.domain.RedactBox
import com.a42r.scooterparking.domain.UserRedaction
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
fun RedactionEditor(
    file: File,
    index: Int,
    privacy: PhotoPrivacy?,
    onApply: (UserRedaction, List<RedactBox>?) -> Unit,
    onCancel: () -> Unit,
) {
    // Keyed on the file only, so an edit in progress survives recomposition and a new privacy
    // value for the same file. A null privacy starts from a default PhotoPrivacy.
    val state = remember(file) {
        val p = privacy ?: PhotoPrivacy()
        RedactionEditState(start = p.editorStart(), overridden = p.editorOverridden())
    }
    // Press and hold to peek at the unredacted photo.
    var compare by remember { mutableStateOf(false) }

    // Decode at the larger screen dimension in px, clamped to 800..1600.
    val density = LocalDensity.current
    val cfg = LocalConfiguration.current
    // With a 411 x 891 dp screen at density 2.625, the larger side is about 2339 px, which the
    // clamp lowers to 1600.
    val decodeDim = with(density) {
        maxOf(cfg.screenWidthDp, cfg.screenHeightDp).dp.roundToPx()
    }.coerceIn(800, 1600)
    // Decoding happens on the IO dispatcher, keyed on the file. Until it finishes the value is
    // null and the photo area stays empty.
    val base by produceState<Bitmap?>(null, file) {
        value = withContext(Dispatchers.IO) { loadRedactionBase(file, decodeDim) }
    }
    // The preview is rendered off the main thread, rebuilt when base, boxes, mode or compare
    // change, after a short debounce. In compare mode, or with no boxes, the base is shown as is.
    val boxes = state.boxes
    val mode = state.mode
    // Keyed on the boxes list and the mode, so a change to either restarts this producer. A change
    // started during the 40 ms delay cancels the pending render, and only the last one in a burst
    // reaches redactionPreview.
    val preview by produceState<Bitmap?>(null, base, boxes, mode, compare) {
        val b = base ?: return@produceState
        // Shows the base at once, with no delay and no render, when comparing or when there is
        // nothing to redact.
        if (compare || boxes.isEmpty()) { value = b; return@produceState }
        delay(40)
        value = withContext(Dispatchers.Default) { redactionPreview(b, boxes, state) }
    }
    Dialog(
        onDismissRequest = onCancel,
        // Full-screen; outside taps do not dismiss.
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Called before the content so the dialog window is set up full-screen. This matters with
        // decorFitsSystemWindows set to false.
        FullScreenDialogWindow()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .windowInsetsPadding(WindowInsets.systemBars),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Top bar: back, title, undo/redo.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onCancel) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White) }
                Text("Blur / redact photo ${index + 1}", modifier = Modifier.weight(1f),
                    color = Color.White, style = MaterialTheme.typography.titleMedium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                IconButton(onClick = { state.undo() }, enabled = state.history.canUndo) { Icon(Icons.AutoMirrored.Filled.Undo, "Undo") }
                IconButton(onClick = { state.redo() }, enabled = state.history.canRedo) { Icon(Icons.AutoMirrored.Filled.Redo, "Redo") }
            }
            // The photo: centered, and it grows to the free space.
            BoxWithConstraints(
                // Fill the remaining column height.
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // In compare mode the raw photo is shown without boxes.
                val show = base ?: return@BoxWithConstraints
                val margin = 1.dp
                val photoDesc = "Photo ${index + 1}, pinch to zoom, two fingers to move; rectangles resize like other image editors."
                // Before a preview exists, the base is shown, so boxes appear over the unredacted
                // photo for a moment.
                EditorCanvas(
                    state,
                    if (compare) show else preview ?: show,
                    showBoxes = !compare,
                    photoDesc,
                    margin,
                    Modifier.fillMaxSize(),
                )
            }
            // Bottom: controls and Apply/Cancel.
            Surface(color = MaterialTheme.colorScheme.surface) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = (cfg.screenHeightDp * 0.42f).dp)
                        .verticalScroll(rememberScrollState())
                        .padding(12.dp),
                ) {
                    // Compare: press and hold shows the original photo.
                    Text(
                        "Press and hold to compare with the original",
                        modifier = Modifier.align(Alignment.CenterHorizontally)
                            .pointerInput(Unit) {
                                // Each press sets compare while held. Releasing or cancelling
                                // clears it, then the loop waits for the next press.
                                while (true) {
                                    awaitPointerEventScope { awaitFirstDown(requireUnconsumed = false); compare = true; waitForUpOrCancellation() }
                                    compare = false
                                }
                            }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleSmall,
                        textAlign = TextAlign.Center,
                    )
                    // Reset to automatic, shown only when this photo was manually edited.
                    if (state.isOverridden) {
                        TextButton(
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                            onClick = { state.reset() },
                        ) { Text("Reset to automatic") }
                    }
                    // Modes as equal-weight tap-friendly segments.
                    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth().semantics {
                        contentDescription = "Redaction mode. Current: ${state.mode.label}"
                    }) {
                        RedactMode.entries.forEachIndexed { i, m ->
                            SegmentedButton(
                                selected = state.mode == m,
                                onClick = { state.setMode(m) },
                                shape = SegmentedButtonDefaults.itemShape(i, RedactMode.entries.size),
                                label = { Text(m.label, maxLines = 1) },
                            )
                        }
                    }
                    // Intensity: blur size or pixel size.
                    val intensityLabel = if (state.mode == RedactMode.PIXELATE) "Pixel size" else "Blur size"
                    Text("$intensityLabel ${(state.intensity * 100).roundToInt()}%",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium)
                    Slider(value = state.intensity, onValueChange = { state.setIntensity(it) },
                        valueRange = 0.04f..0.30f,
                        modifier = Modifier.semantics { contentDescription = "$intensityLabel, ${(state.intensity * 100).roundToInt()} percent" })
                    // Focus: how wide auto-redaction reaches.
                    Text(
                        "Focus ${(focusLabel(state.focus))} (${(state.focus * 100).roundToInt()}%)",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Slider(value = state.focus, onValueChange = { state.setFocus(it) },
                        valueRange = 0f..1f,
                        modifier = Modifier.semantics { contentDescription = "Redaction focus, ${focusLabel(state.focus)}, ${(state.focus * 100).roundToInt()} percent" })
                    Text(if (state.isLandscape) "Auto stays tight and rectangular here; drag boxes to match the reg."
                        else "Recognition / focus is how wide auto-redaction is; your manual rectangles apply as-is.",
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelSmall)
                    // The selection index may be stale after an undo or a delete, so it is checked
                    // against the current boxes before delete is offered.
                    if (state.selected?.let { it in state.boxes.indices } == true) {
                        TextButton(onClick = state::removeSelected, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text("Delete selected area") }
                        Text("Drag the white handles to resize the highlighted area.",
                            modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.labelSmall)
                    } else {
                        Text("Tap a blurred area to select it; drag its handles to resize.",
                            modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.labelSmall)
                    }
                    // Passes the revision and the final boxes together from the same state
                    // snapshot.
                    Button(onClick = { onApply(state.revision(), state.finalBoxes()) }, modifier = Modifier.fillMaxWidth().heightIn(min = 62.dp)) { Text("Apply") }
                    OutlinedButton(onClick = onCancel, modifier = Modifier.fillMaxWidth().heightIn(min = 62.dp)) { Text("Cancel") }
                }
            }
        }
    }
}

/** Shows the photo inset by [margin] with its redaction boxes drawn over it and handles touch editing. */
@Composable
private fun EditorCanvas(state: RedactionEditState, bitmap: Bitmap, showBoxes: Boolean, desc: String, margin: Dp, modifier: Modifier) {
    val measurer = rememberTextMeasurer()
    Box(modifier.pointerInput(state) {
        val handlePx = 24.dp.toPx()
        val touchSlopPx = 6.dp.toPx()
        val marginPx = margin.toPx()
        awaitEachGesture {
            var coordinated = false
            while (true) {
                val event = awaitPointerEvent()
                val changes = event.changes
                // The multi-touch phase ends only when every pointer is up. A gesture that stays
                // single-finger still goes through this loop first, and the first down is awaited
                // again below.
                if (changes.isEmpty() || changes.all { it.changedToUpIgnoreConsumed() }) break
                // Two or more pointers turn the gesture into pinch and pan. Any box drag already
                // started is cancelled once, so the box being moved is not also resized by the
                // second finger.
                if (changes.size >= 2) {
                    if (!coordinated) {
                        changes.forEach { it.consume() }
                        state.cancelDrag(); coordinated = true
                    }
                    // The zoom and pan anchor is the mean of all pointer positions. With fingers
                    // at (100, 200) and (300, 400) the centroid is (200, 300).
                    val centroid = changes.fold(Offset.Zero) { sum, c -> sum + c.position } / changes.size.toFloat()
                    state.coordinate(centroid, event.calculateZoom(), event.calculatePan())
                    changes.forEach { it.consume() }
                } else changes.firstOrNull { coordinated && it.pressed }?.consume()
            }
            // A gesture that ever used two fingers ends here without editing a box.
            if (coordinated) return@awaitEachGesture
            // Set to false because the loop above may already have seen this down. Requiring it
            // unconsumed would miss the touch.
            val down = awaitFirstDown(requireUnconsumed = false)
            val start = (down.position - Offset(marginPx, marginPx)).let {
                // Maps the touch from view pixels to fractions of the drawn image, inside the
                // margin on each side. With a 1000 px wide view and a 2 px margin, a touch at x =
                // 500 gives (500 - 2) / 996 ≈ 0.5. Points in the margin fall just outside 0..1.
                Offset(it.x / (size.width - 2 * marginPx), it.y / (size.height - 2 * marginPx))
            }
            // The handle size and touch slop are passed in pixels for this density. The state
            // decides whether the touch hits a corner handle, a box, or empty space.
            state.beginDrag(start, handlePx, touchSlopPx)
            drag(down.id) { change ->
                val point = (change.position - Offset(marginPx, marginPx)).let {
                    // Uses the same mapping as the first touch, so the drag start and each drag
                    // point share one coordinate space. Changing one without the other makes boxes
                    // jump as a drag begins.
                    Offset(it.x / (size.width - 2 * marginPx), it.y / (size.height - 2 * marginPx))
                }
                state.updateDrag(point); change.consume()
            }
            // Runs both when the finger lifts and when drag returns early on cancel, so the state
            // always leaves its drag mode.
            state.endDrag()
        }
    }.semantics { contentDescription = desc }, Alignment.TopStart) {
        // FillBounds stretches the bitmap to the box. Box fractions map straight onto it, so this
        // must match the imgSize used by the Canvas and the touch mapping.
        Image(bitmap.asImageBitmap(), null, modifier = Modifier.fillMaxSize().padding(margin), contentScale = ContentScale.FillBounds)
        if (showBoxes) Canvas(Modifier.fillMaxSize()) {
            val marginPx = margin.toPx()
            val imgSize = Size(size.width - 2 * marginPx, size.height - 2 * marginPx)
            val origin = Offset(marginPx, marginPx)
            // Overridden boxes are drawn first, dimmed and with a fixed label, so the active boxes
            // paint on top of them.
            state.overridden.forEach { b -> drawRedactBox(b, false, measurer, origin, imgSize, "Not personal info", true) }
            state.boxes.forEachIndexed { i, b -> drawRedactBox(b, state.selected == i, measurer, origin, imgSize) }
        }
    }
}

/** Draws one redaction box: a dark halo, a coloured outline (dashed for user boxes and dimmed
 *  ones), a label chip, and corner handles when selected. */
fun DrawScope.drawRedactBox(
    b: RedactBox, selected: Boolean, measurer: TextMeasurer, origin: Offset, imgSize: Size,
    label: String = b.type.chip, dimmed: Boolean = false,
) {
    // The dimmed colour is a semi-transparent grey.
    val c = if (dimmed) Color(0xCC9E9E9E) else b.type.color()
    val tl = Offset(origin.x + b.box.x * imgSize.width, origin.y + b.box.y * imgSize.height)
    val sz = Size(b.box.w * imgSize.width, b.box.h * imgSize.height)
    val strokePx = (if (selected) 3 else 2).dp.toPx()
    // A dark halo under the coloured border keeps it visible on any background.
    drawRect(Color(0x99000000), tl, sz, style = Stroke(strokePx + 2.dp.toPx()))
    drawRect(c, tl, sz, style = Stroke(
        strokePx,
        pathEffect = if (b.source == BoxSource.USER || dimmed) PathEffect.dashPathEffect(floatArrayOf(10.dp.toPx(), 6.dp.toPx())) else null))
    if (dimmed) {
        // A diagonal strike from top-left to bottom-right marks a dimmed box as not redacted.
        drawLine(c, tl, Offset(tl.x+sz.width,tl.y+sz.height), strokePx)
    }
    // Label chip naming what the box covers, kept inside the image horizontally.
    val tl2 = measurer.measure(label, TextStyle(fontSize = 11.sp, color = Color.Black))
    val pad = 4.dp.toPx()
    val pw = tl2.size.width + 2 * pad; val ph = tl2.size.height.toFloat()
    // The chip's x is clamped so its right edge stays inside the image, but never left of the
    // image. The chip sits above the box when that space is inside the image, and otherwise at the
    // box's top edge.
    val px = min(tl.x, origin.x + imgSize.width - pw).coerceAtLeast(origin.x); val py = if (tl.y - ph >= origin.y) tl.y - ph else tl.y
    drawRoundRect(c, Offset(px, py), Size(pw, ph), cornerRadius = CornerRadius(4.dp.toPx()))
    drawText(tl2, topLeft = Offset(px + pad, py))
    if (selected) {
        val handleRadius = 9.dp.toPx()
        // The four handles go at the box corners, in the order top-left, top-right, bottom-left,
        // bottom-right.
        for (h in listOf(tl, Offset(tl.x + sz.width, tl.y),
            Offset(tl.x, tl.y + sz.height), Offset(tl.x + sz.width, tl.y + sz.height))) {
            // A white fill with a coloured ring keeps each handle visible on both dark and light
            // photos.
            drawCircle(Color.White, handleRadius, h); drawCircle(c, handleRadius, h, style = Stroke(2.dp.toPx()))
        }
    }
}
