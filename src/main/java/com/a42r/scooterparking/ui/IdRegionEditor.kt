package com.a42r.scooterparking.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.a42r.scooterparking.domain.BoxGeometry
import com.a42r.scooterparking.domain.IdRead
import com.a42r.scooterparking.domain.IdReader
import com.a42r.scooterparking.domain.NormBox
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Full-screen editor for marking the ID region on photo [index]. Starts from [start] when the
 * photo already has a box, otherwise from a default box in the middle of the photo.
 */
@Composable
fun IdRegionEditor(
    file: File,
    index: Int,
    start: NormBox?,
    onConfirm: (NormBox) -> Unit,
    onCancel: () -> Unit,
) {
    // The box is keyed on the file, so opening a different photo resets it. The default covers x
    // 0.30 to 0.70 and y 0.35 to 0.65, which centers it on both axes.
    var box by remember(file) { mutableStateOf(start ?: NormBox(0.30f, 0.35f, 0.40f, 0.30f)) }

    val density = LocalDensity.current
    val screen = LocalConfiguration.current
    // Decode the photo at roughly the screen's larger dimension, kept between 800 and 1600 px.
    val maxDim = with(density) { maxOf(screen.screenWidthDp, screen.screenHeightDp).dp.roundToPx() }
        .coerceIn(800, 1600)

    // The value is null until decoding finishes. Decoding runs on the IO dispatcher, and a new
    // file restarts it.
    val base by produceState<Bitmap?>(null, file) {
        value = withContext(Dispatchers.IO) { baseThumbnail(file, maxDim) }
    }

    // Full-screen dialog that draws behind the system bars and ignores taps outside.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // This is called inside the dialog content so it acts on the dialog's own window.
        FullScreenDialogWindow()
        Column(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                // Keep the content clear of the status and navigation bars.
                .windowInsetsPadding(WindowInsets.systemBars),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onCancel) { Icon(Icons.Filled.Close, "Close", tint = Color.White) }
                Text(
                    "Mark the ID on photo ${index + 1}",
                    style = MaterialTheme.typography.titleMedium,
                    color = Color.White,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The photo with its box, in the space between the title row and the buttons, fitted
            // at the photo's own aspect ratio with the margin around it. Nothing is drawn until
            // the photo has loaded.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                base?.let { image ->
                    val margin = 28.dp
                    val aspect = image.width.toFloat() / image.height
                    val photoW = minOf(maxWidth - margin * 2, (maxHeight - margin * 2) * aspect).coerceAtLeast(1.dp)
                    IdBoxCanvas(
                        image = image,
                        box = box,
                        onBox = { box = it },
                        margin = margin,
                        modifier = Modifier.size(photoW + margin * 2, photoW / aspect + margin * 2),
                    )
                }
            }
            Surface(color = MaterialTheme.colorScheme.surface) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.End,
                ) {
                    TextButton(onClick = onCancel) { Text("Cancel") }
                    // The box confirmed is whatever the last drag reported, not the starting
                    // value.
                    Button(onClick = { onConfirm(box) }) {
                        Text("Read the ID")
                    }
                }
            }
        }
    }
}

/** The photo with the ID box drawn over it; dragging reports the new box through [onBox], and
 *  without a [box] a drag draws one. [margin] is left around the photo so the corner handles stay
 *  inside the canvas. */
@Composable
fun IdBoxCanvas(
    image: Bitmap,
    box: NormBox?,
    onBox: (NormBox) -> Unit,
    margin: Dp,
    modifier: Modifier,
) {
    // The gesture lambda is remembered without box as a key and reads the box through this state
    // holder. Each drag step therefore starts from the newest box rather than the one captured
    // when the lambda was built.
    val latestBox = rememberUpdatedState(box)
    val gestures: suspend PointerInputScope.() -> Unit = remember(margin, latestBox, onBox) {
        {
            // Pixel sizes are computed inside the pointer scope so they use that scope's density.
            val pad = margin.toPx()
            val grab = 28.dp.toPx() // grab width
            val handleSlop = 8.dp.toPx() // handle slop
            awaitEachGesture {
                // The box is supplied lazily so every pointer event sees the current value,
                // including updates made earlier in the same drag.
                detectBoxGesture(pad, grab, handleSlop, onBox) { latestBox.value }
            }
        }
    }
    // Dim the photo outside the box, then draw the box outline over a dark shadow line and
    // white corner handles ringed in the box color. Drawing uses the same margin as the photo.
    val drawOverlay: DrawScope.() -> Unit = remember(margin, box) {
        draw@{
            // Nothing marked yet: the photo shows undimmed.
            if (box == null) return@draw
            val pad = margin.toPx()
            // The image is padded by the same margin inside the same box, so this inner size is
            // exactly the photo's drawn area and the normalized box maps onto it. For example,
            // with a 400 px wide canvas and a 28 px pad, the width is 344 px, and box.x = 0.30
            // puts the left edge at 28 + 103.2 = 131.2 px.
            val canvasSize = Size(size.width - 2 * pad, size.height - 2 * pad)
            val topLeft = Offset(pad + box.x * canvasSize.width, pad + box.y * canvasSize.height)
            val boxSize = Size(box.w * canvasSize.width, box.h * canvasSize.height)
            // Dim everything outside the box.
            val scrim = Color(0x88000000)
            // The scrim is four strips that never overlap, so no area is darkened twice. The top
            // and bottom strips span the full photo width, and the left and right strips cover
            // only the box's height.
            drawRect(scrim, Offset(pad, pad), Size(canvasSize.width, topLeft.y - pad))
            drawRect(scrim, Offset(pad, topLeft.y + boxSize.height),
                Size(canvasSize.width, canvasSize.height + pad - topLeft.y - boxSize.height))
            drawRect(scrim, Offset(pad, topLeft.y), Size(topLeft.x - pad, boxSize.height))
            drawRect(scrim, Offset(topLeft.x + boxSize.width, topLeft.y),
                Size(pad + canvasSize.width - topLeft.x - boxSize.width, boxSize.height))

            // The wider dark stroke goes first and the thinner colored stroke on top, so the
            // outline stays visible over both light and dark parts of the photo.
            drawRect(Color.Black.copy(alpha = 0.6f), topLeft, boxSize, style = Stroke(5.dp.toPx()))
            drawRect(IdBoxColor, topLeft, boxSize, style = Stroke(3.dp.toPx()))
            val handleRadius = 10.dp.toPx()
            for (corner in listOf(
                topLeft,
                Offset(topLeft.x + boxSize.width, topLeft.y),
                Offset(topLeft.x, topLeft.y + boxSize.height),
                Offset(topLeft.x + boxSize.width, topLeft.y + boxSize.height),
            )) {
                drawCircle(Color.White, handleRadius, corner)
                drawCircle(IdBoxColor, handleRadius, corner, style = Stroke(2.dp.toPx()))
            }
        }
    }
    // The pointer input is keyed on Unit, so its gesture loop stays in place across recompositions
    // rather than being restarted for each new box.
    Box(modifier.pointerInput(Unit, gestures).semantics { idBoxSemantics() }) {
        Image(
            bitmap = image.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().padding(margin),
            contentScale = ContentScale.FillBounds,
        )
        Canvas(Modifier.fillMaxSize(), onDraw = drawOverlay)
    }
}

/**
 * Shows the AI reading of the marked ID. While [reading], a spinner with a button to hide the
 * dialog. Afterwards the read ID with options to use or correct it, or a message when no ID
 * could be read.
 */
@Composable
fun IdReadDialog(
    reading: Boolean,
    result: IdRead?,
    onUse: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Non-null while the user is correcting the read ID; reset when a new result arrives.
    var editing by remember(result) { mutableStateOf<String?>(null) }
    // Dismissing from outside calls the same onDismiss as the OK, Hide and retake buttons.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (reading) "Reading the ID…" else "Vehicle ID") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (reading) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(24.dp))
                        Spacer(Modifier.width(12.dp))
                        Text("The AI is reading the box you marked.")
                    }
                } else when (result) {
                    is IdRead.Read -> if (editing != null) {
                        OutlinedTextField(
                            value = editing.orEmpty(),
                            onValueChange = { editing = it },
                            label = { Text("ID") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                        )
                    } else {
                        Text(
                            "Read: ${result.result.id} — use it?",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // The warning appears when either the format check reports a mismatch or
                        // confidence is below 0.7. A read with 0.69 confidence and a matching
                        // format still gets the warning.
                        if (result.result.status == IdReader.FormatStatus.MISMATCH || result.result.confidence < 0.7f) {
                            Text(
                                "Check this ID against the photo — it doesn't look like this operator's usual IDs, or the AI wasn't sure.",
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    is IdRead.NotRead ->
                        Text("The AI couldn't read an ID in that box. The photo is marked as the ID photo — type the ID, or mark a tighter box.")
                    is IdRead.Failed ->
                        Text("The AI couldn't read it right now (${result.failure.summary}). The photo is marked as the ID photo — type the ID yourself.")
                    else ->
                        Text("The photo is marked as the ID photo. AI reading isn't available — type the ID in the device ID field.")
                }
            }
        },
        confirmButton = {
            if (!reading && result is IdRead.Read) {
                // The edited text takes precedence once editing has started. The button is
                // disabled only while editing and the text is blank; when not editing, editing is
                // null and the button is enabled.
                Button(
                    onClick = { onUse(editing ?: result.result.id) },
                    enabled = editing?.isBlank() != true,
                ) { Text("Use this ID") }
            } else if (!reading) {
                TextButton(onClick = onDismiss) { Text("OK") }
            }
        },
        dismissButton = {
            if (!reading && result is IdRead.Read && editing == null) {
                // The first press switches the dialog into editing, seeded with the read ID. While
                // editing, this slot changes to a retake option that closes the dialog.
                TextButton(onClick = { editing = result.result.id }) { Text("Fix the ID") }
            } else if (!reading && result is IdRead.Read) {
                TextButton(onClick = onDismiss) { Text("Retake the box") }
            } else if (reading) {
                // Hiding only dismisses the dialog.
                TextButton(onClick = onDismiss) { Text("Hide") }
            }
        },
    )
}

// Color of the box outline and the rings of its corner handles.
private val IdBoxColor = Color(0xFF00E5FF)

/**
 * One gesture on the ID box: a drag on a corner handle resizes the box, a drag inside it moves it,
 * and a drag anywhere else draws a new one. [pad] is the photo's inset in the canvas, [grab] how
 * far a handle reaches and [handleSlop] the extra reach around the box's edges. Every step is
 * built from the box as it was at touch-down ([current]) and reported to [onBox].
 */
private suspend fun AwaitPointerEventScope.detectBoxGesture(
    pad: Float,
    grab: Float,
    handleSlop: Float,
    onBox: (NormBox) -> Unit,
    current: () -> NormBox?,
) {
    val down = awaitFirstDown()
    val w = size.width - 2 * pad
    val h = size.height - 2 * pad
    if (w <= 0f || h <= 0f) return
    val start = current()
    val hit = BoxGeometry.hitTest(
        listOfNotNull(start), if (start != null) 0 else null,
        down.position.x - pad, down.position.y - pad, w, h, grab, handleSlop,
    )
    var dragging = false
    while (true) {
        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
        if (change == null || !change.pressed) break
        // Movement inside the touch slop is not a drag yet, so a tap leaves the box alone.
        if (!dragging && (change.position - down.position).getDistance() <= viewConfiguration.touchSlop) continue
        dragging = true
        change.consume()
        val dx = (change.position.x - down.position.x) / w
        val dy = (change.position.y - down.position.y) / h
        onBox(
            when {
                start != null && hit is BoxGeometry.Hit.Handle -> BoxGeometry.resize(start, hit.corner, dx, dy)
                start != null && hit is BoxGeometry.Hit.Inside -> BoxGeometry.move(start, dx, dy)
                else -> BoxGeometry.fromPoints(
                    (down.position.x - pad) / w, (down.position.y - pad) / h,
                    (change.position.x - pad) / w, (change.position.y - pad) / h,
                )
            },
        )
    }
}

// What the box canvas tells screen readers.
private fun SemanticsPropertyReceiver.idBoxSemantics() {
    contentDescription = "Box around the vehicle ID: drag inside it to move it, drag a corner to resize it"
}
