package com.a42r.scooterparking.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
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
import com.a42r.scooterparking.domain.PhotoRedactor
import com.a42r.scooterparking.domain.PrivacyType
import com.a42r.scooterparking.domain.RedactMode
import com.a42r.scooterparking.domain.RedactBox
import com.a42r.scooterparking.domain.UserRedaction
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.min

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
    val compare = remember { mutableStateOf(false) }

    // Decode at the larger screen dimension in px, clamped to 800..1600.
    val density = LocalDensity.current
    val cfg = LocalConfiguration.current
    // With a 411 x 891 dp screen at density 2.625, the larger side is about 2339 px, which the
    // clamp lowers to 1600.
    val decodeDim = with(density) {
        maxOf(cfg.screenWidthDp, cfg.screenHeightDp).dp.roundToPx()
    }.coerceIn(800, 1600)
    // Decoding happens on the IO dispatcher, keyed on the file. Until it finishes the value is
    // null and the photo area shows a spinner.
    val base = produceState<Bitmap?>(null, file) {
        value = withContext(Dispatchers.IO) { baseThumbnail(file, decodeDim) }
    }
    // The preview is rendered off the main thread, rebuilt when base, boxes, mode or compare
    // change, after a short debounce. In compare mode, or with no boxes, the base is shown as is.
    val boxes = state.boxes
    val mode = state.mode
    // Keyed on the boxes list and the mode, so a change to either restarts this producer. A change
    // started during the 40 ms delay cancels the pending render, and only the last one in a burst
    // reaches redactionPreview.
    val preview = produceState<Bitmap?>(null, base.value, boxes, mode, compare.value) {
        val b = base.value ?: return@produceState
        // Shows the base at once, with no delay and no render, when comparing or when there is
        // nothing to redact.
        if (compare.value || boxes.isEmpty()) { value = b; return@produceState }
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
                IconButton(onClick = UndoAction(state), enabled = state.history.canUndo) { UndoIcon(state) }
                IconButton(onClick = RedoAction(state), enabled = state.history.canRedo) { RedoIcon(state) }
            }
            // The photo: centered, and it grows to the free space. In compare mode the raw photo
            // is shown without boxes.
            BoxWithConstraints(
                // Fill the remaining column height.
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                EditorPhoto(state, index, base, preview, compare)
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
                                    awaitPointerEventScope { awaitFirstDown(requireUnconsumed = false); compare.value = true; waitForUpOrCancellation() }
                                    compare.value = false
                                }
                            }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleSmall,
                        textAlign = TextAlign.Center,
                    )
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
                    // One chip per hidden area and per area kept visible, then "Add area".
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp), content = RedactionChipRow(state))
                    // The selection index may be stale after an undo or a delete, so it is checked
                    // against the current boxes before the type and delete are offered.
                    val sel = state.selected?.takeIf { it in state.boxes.indices }
                    if (sel != null) {
                        // What the selected area hides, which its label chip names.
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            PrivacyType.entries.forEach { t ->
                                FilterChip(
                                    selected = state.boxes[sel].type == t,
                                    onClick = RedactionSetTypeAction(state, sel, t),
                                    label = { Text(t.short) },
                                )
                            }
                        }
                        TextButton(onClick = { state.delete(sel) }, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text("Delete selected area") }
                        Text("Drag the white handles to resize the highlighted area.",
                            modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.labelSmall)
                    } else {
                        Text("Tap a blurred area to select it; drag its handles to resize, or drag on the photo to draw one.",
                            modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.labelSmall)
                    }
                    // Passes the committed boxes and the areas kept visible together from the same
                    // state snapshot.
                    Button(onClick = { onApply(state.committed, state.overridden) }, modifier = Modifier.fillMaxWidth().heightIn(min = 62.dp)) { Text("Apply") }
                    OutlinedButton(onClick = onCancel, modifier = Modifier.fillMaxWidth().heightIn(min = 62.dp)) { Text("Cancel") }
                }
            }
        }
    }
}

/** Shows the photo inset by [margin] with its redaction boxes drawn over it and handles touch editing. */
@Composable
internal fun EditorCanvas(state: RedactionEditState, bitmap: Bitmap, showBoxes: Boolean, desc: String, margin: Dp, modifier: Modifier) {
    val measurer = rememberTextMeasurer()
    Box(modifier.pointerInput(state, showBoxes) {
        // Comparing with the original shows no boxes, so there is nothing to edit.
        if (!showBoxes) return@pointerInput
        val handlePx = 24.dp.toPx()
        val touchSlopPx = 6.dp.toPx()
        val marginPx = margin.toPx()
        // One gesture at a time: a tap selects, a drag moves, resizes or draws a box.
        awaitEachGesture { editorPointerInput(marginPx, state, handlePx, touchSlopPx) }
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
    label: String = b.type.short, dimmed: Boolean = false,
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
    val labelLayout = measurer.measure(label, TextStyle(fontSize = 11.sp, color = Color.Black))
    val pad = 4.dp.toPx()
    val pw = labelLayout.size.width + 2 * pad; val ph = labelLayout.size.height.toFloat()
    // The chip's x is clamped so its right edge stays inside the image, but never left of the
    // image. The chip sits above the box when that space is inside the image, and otherwise at the
    // box's top edge.
    val px = min(tl.x, origin.x + imgSize.width - pw).coerceAtLeast(origin.x); val py = if (tl.y - ph >= origin.y) tl.y - ph else tl.y
    drawRoundRect(c, Offset(px, py), Size(pw, ph), cornerRadius = CornerRadius(4.dp.toPx()))
    drawText(labelLayout, topLeft = Offset(px + pad, py))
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

/** The editor's preview: [boxes] applied to [base] in the editor's mode, verbatim as they will be sent. */
internal fun redactionPreview(base: Bitmap, boxes: List<RedactBox>, state: RedactionEditState): Bitmap =
    PhotoRedactor.redact(base, boxes.map { it.box }, state.mode, pad = 0f)

/** The outline and label colour of a box that hides this kind of detail. */
fun PrivacyType.color(): Color = when (this) {
    PrivacyType.FACE -> Color(0xFFFFB300)
    PrivacyType.LICENSE_PLATE -> Color(0xFF29B6F6)
    PrivacyType.OTHER_PII -> Color(0xFFEC407A)
}

/** The mode's name on the editor's segmented buttons. */
internal val RedactMode.label: String
    get() = when (this) {
        RedactMode.BLUR -> "Blur"
        RedactMode.BLACKOUT -> "Black out"
    }
