/*
 * Tracks one gesture: with two fingers or while zoomed it pinches and pans, keeping the spot under
 * the fingers fixed; at 1× one finger may swipe down to dismiss. Zoom and pan go to shared state,
 * dismiss distance to callbacks.
 */
package com.a42r.scooterparking.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.trackPinchAndDrag(
    cw: Float,
    ch: Float,
    onDismissDrag: (Float) -> Unit,
    onDismissEnd: () -> Unit,
    scale: MutableFloatState,
    offset: MutableState<Offset>,
    fitW: Float,
    fitH: Float
) {
    // Starts even when another handler consumed the down.
    awaitFirstDown(requireUnconsumed = false)
    var panDelta = Offset.Zero
    var dragYDismiss = 0f
    var dragDismissing = false
    var panLatched = false
    do {
        val event = awaitPointerEvent()
        val down = event.changes.count { it.pressed }
        // Scales up to 1.01 count as unzoomed.
        if (down >= 2 || scale.floatValue > 1.01f) {
            // Pinch zoom, or pan while zoomed in.
            val zoom = event.calculateZoom()
            val delta = event.calculatePan()
            val centroid = event.calculateCentroid(useCurrent = true)
            val oldScale = scale.floatValue
            val newScale = (oldScale * zoom).coerceIn(1f, 6f)
            // Keep the point under the fingers stationary.
            val frameCenter = Offset(cw / 2f, ch / 2f)
            // Anchor math, e.g. center (500, 1000), centroid (700, 1000), scale 1 to 2, offset
            // zero: ratio 2, c is (200, 0), anchor (-200, 0), keeping the image point 200 right of
            // center under the finger.
            val anchorOffset: Offset = if (centroid == Offset.Unspecified) {
                offset.value
            } else {
                val ratio = newScale / oldScale
                val c = centroid - frameCenter
                c * (1 - ratio) + offset.value * ratio
            }
            scale.floatValue = newScale
            offset.value = clampOffset(fitW, cw, fitH, ch, anchorOffset + delta, newScale)
            if (zoom != 1f || delta != Offset.Zero) {
                event.changes.forEach { if (it.positionChanged()) it.consume() }
            }
            // Skips dismiss handling for this event.
            continue
        }
        // Single pointer at 1×: once the touch slop is exceeded, latch the axis;
        // a mostly vertical drag swipes to dismiss.
        if (down == 1) {
            val pan = event.calculatePan()
            panDelta += pan
            if (!panLatched && panDelta.getDistance() > viewConfiguration.touchSlop) {
                // Dismiss needs vertical travel over 1.5× horizontal; pan (10, 20) qualifies since
                // 20 exceeds 15.
                dragDismissing = abs(panDelta.y) > abs(panDelta.x) * 1.5f
                panLatched = true
            }
            if (panLatched && dragDismissing) {
                // Upward drag never makes the distance negative.
                dragYDismiss = (dragYDismiss + pan.y).coerceAtLeast(0f)
                onDismissDrag(dragYDismiss)
                event.changes.forEach { it.consume() }
            }
        }
    } while (event.changes.any { it.pressed })
    if (dragDismissing) onDismissEnd()
    // Snaps near-1 scales back to an exact, centered fit.
    if (scale.floatValue < 1.01f) {
        scale.floatValue = 1f
        offset.value = Offset.Zero
    }
}
