/*
 * Sends every transform gesture on this pointer input to one MapTransformGesture, so its pinch
 * scale carries across events.
 */
package com.a42r.scooterparking.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.mapTransformLoop(
    vp: MapViewport,
    tilePx: Float,
) {
    detectTransformGestures(
        onGesture = MapTransformGesture(vp, tilePx),
    )
}
