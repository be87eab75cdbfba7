/*
 * Builds a graphics-layer block that scales the content uniformly and translates it by the pan
 * offset plus the vertical dismiss drag, reading both states on each layer update.
 */
package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope

internal fun dismissLayerBlock(
    dismissY: Float,
    scale: MutableFloatState,
    offset: MutableState<Offset>
): GraphicsLayerScope.() -> Unit = {
    scaleX = scale.floatValue
    scaleY = scale.floatValue
    translationX = offset.value.x  // pan offset when zoomed
    translationY = offset.value.y + dismissY  // swipe-to-dismiss nudge
}
