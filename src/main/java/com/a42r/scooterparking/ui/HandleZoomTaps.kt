/*
 * Routes taps on the photo: double taps zoom through zoomOnDoubleTap, built from the shared zoom
 * and pan state and sizes, and single taps run onTap through TapAction.
 */
package com.a42r.scooterparking.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

internal suspend fun PointerInputScope.handleZoomTaps(
    scale: MutableFloatState,
    cw: Float,
    ch: Float,
    coroutineScope: CoroutineScope,
    offset: MutableState<Offset>,
    fitW: Float,
    fitH: Float,
    onTap: () -> Unit
) {
    // This suspends for the life of the pointer input block, handling gestures one after another.
    detectTapGestures(
        onDoubleTap = zoomOnDoubleTap(
            scale = scale,
            cw = cw,
            ch = ch,
            coroutineScope = coroutineScope,
            offset = offset,
            fitW = fitW,
            fitH = fitH
        ),
        onTap = TapAction(onTap)::invoke,
    )
}
