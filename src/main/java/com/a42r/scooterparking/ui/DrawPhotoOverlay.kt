/*
 * Builds a draw block that lays an optional bitmap tile and redaction boxes over an image fitted
 * to fitW by fitH and centered in a cw by ch canvas, following the same zoom, pan and dismiss
 * shift as the image.
 */
package com.a42r.scooterparking.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.a42r.scooterparking.domain.NormBox
import com.a42r.scooterparking.domain.RedactBox
import kotlin.math.roundToInt

/**
 * The top-left corner is the canvas center plus pan and dismiss shift, minus half the scaled size;
 * with cw 1000, ch 2000, fit 800 by 600, scale 2 and no offset, fitSize is 1600 by 1200 and
 * imgOffset is (-300, 400), so a tile at nb.x 0.25 lands at x 100.
 */
internal fun drawPhotoOverlay(
    fitW: Float,
    fitH: Float,
    cw: Float,
    ch: Float,
    dismissY: Float,
    showBoxes: Boolean,
    sent: Boolean,
    keptVisible: List<RedactBox>,
    boxes: List<RedactBox>,
    scale: MutableFloatState,
    offset: MutableState<Offset>,
    tile: MutableState<Pair<NormBox, Bitmap>?>,
    measurer: TextMeasurer
): DrawScope.() -> Unit = {
    val fitSize = Size(fitW * scale.floatValue, fitH * scale.floatValue)
    val imgOffset = Offset(
        cw / 2f + offset.value.x - fitSize.width / 2f,
        ch / 2f + offset.value.y + dismissY - fitSize.height / 2f
    )
    tile.value?.let { (nb, bmp) ->
        drawImage(
            image = bmp.asImageBitmap(),
            dstOffset = IntOffset(
                (imgOffset.x + nb.x * fitSize.width).roundToInt(),
                (imgOffset.y + nb.y * fitSize.height).roundToInt()
            ),
            dstSize = IntSize(
                (nb.w * fitSize.width).roundToInt(),
                (nb.h * fitSize.height).roundToInt()
            )
        )
    }
    if (showBoxes && !sent) {
        // Boxes are drawn only before sending; kept boxes carry a label.
        keptVisible.forEach { b ->
            drawRedactBox(b, false, measurer, imgOffset, fitSize, "Not personal info", true)
        }
        // Other boxes take the shorter drawRedactBox call.
        boxes.forEach { b -> drawRedactBox(b, false, measurer, imgOffset, fitSize) }
    }
}
