/*
 * Runs pinch, pan and swipe-to-dismiss tracking once for each gesture, so each gesture starts with
 * fresh local drag state.
 */
package com.a42r.scooterparking.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.trackGestures(
    cw: Float,
    ch: Float,
    onDismissDrag: (Float) -> Unit,
    onDismissEnd: () -> Unit,
    scale: MutableFloatState,
    offset: MutableState<Offset>,
    fitW: Float,
    fitH: Float
) {
    // awaitEachGesture repeats from a first down until all pointers lift.
    awaitEachGesture { trackPinchAndDrag(cw, ch, onDismissDrag, onDismissEnd, scale, offset, fitW, fitH) }
}
