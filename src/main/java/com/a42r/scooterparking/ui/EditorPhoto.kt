/*
 * Shows a spinner until the base bitmap is available, then passes the photo to EditorCanvas at a
 * size that keeps the bitmap's aspect ratio inside the space left after a 20 dp margin per side.
 * The margin is added back into the canvas size. The preview bitmap is drawn when present, else
 * the base one. The compare flag is passed negated and also switches the description text.
 */
package com.a42r.scooterparking.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Spinner while the photo loads, [EditorCanvas] once it is ready. */
@Composable
internal fun BoxWithConstraintsScope.EditorPhoto(
    ed: RedactionEditState, index: Int,
    base: State<Bitmap?>, preview: State<Bitmap?>,
    compare: MutableState<Boolean>,
) {
    val bmp = base.value
    if (bmp == null) {
        CircularProgressIndicator(color = Color.White)
        return
    }
    // Fit the image (aspect preserved) into the available space, leaving
    // a 20 dp margin on each side for EditorCanvas.
    val margin = 20.dp
    val frame = margin * 2
    // Clamping to 1 dp keeps availH above zero for the division below when the box is smaller than
    // the margins.
    val availW = (maxWidth - frame).coerceAtLeast(1.dp)
    val availH = (maxHeight - frame).coerceAtLeast(1.dp)
    val ratio = bmp.width.toFloat() / bmp.height
    // Example: 300x400 dp available with a 1500x1000 bitmap (ratio 1.5) gives 0.75 < 1.5, so width
    // limits: drawW 300, drawH 200.
    val drawW = if (availW / availH > ratio) availH * ratio else availW
    val drawH = drawW / ratio
    val desc = buildString {
        append("Photo ")
        append(index + 1)
        append(
            if (compare.value) ", as taken"
            else ", with ${ed.boxes.size} hidden areas"
        )
    }
    EditorCanvas(
        ed,
        preview.value ?: bmp,
        !compare.value,
        desc,
        margin,
        Modifier.size(drawW + frame, drawH + frame),
    )
}
