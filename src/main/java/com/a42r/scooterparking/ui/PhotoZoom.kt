package com.a42r.scooterparking.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Zoom and pan of the photo viewer. The photo is fitted (fitW x fitH px) and centred in a
// cw x ch px frame; scale multiplies the fitted size and offset moves its centre.

/**
 * Keeps a zoomed photo covering the frame: the centre may move only as far as the scaled photo
 * overhangs the frame on that axis, and not at all on an axis where it is smaller than the frame.
 * Example: fitW 1000 at scale 2 in a 1000 px frame gives at most 500 px either way.
 */
internal fun clampOffset(fitW: Float, cw: Float, fitH: Float, ch: Float, offset: Offset, scale: Float): Offset {
    val maxX = ((fitW * scale - cw) / 2f).coerceAtLeast(0f)
    val maxY = ((fitH * scale - ch) / 2f).coerceAtLeast(0f)
    return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
}

/**
 * Animates to [target] scale, keeping the photo point under [at] (frame px) where it is. Zooming
 * back to 1x recentres the photo.
 */
internal fun zoomTo(
    cw: Float,
    ch: Float,
    scope: CoroutineScope,
    scale: MutableFloatState,
    offset: MutableState<Offset>,
    fitW: Float,
    fitH: Float,
    target: Float,
    at: Offset,
) {
    val start = scale.floatValue
    val from = offset.value
    val ratio = target / start
    // The same anchor math as a pinch: the tapped point, relative to the frame centre, stays put.
    val goal = if (target <= 1f) Offset.Zero
    else clampOffset(fitW, cw, fitH, ch, (at - Offset(cw / 2f, ch / 2f)) * (1 - ratio) + from * ratio, target)
    scope.launch {
        animate(0f, 1f, animationSpec = tween(250), block = ZoomToAnimation(start, target, from, goal, scale, offset))
    }
}

/** The viewer's double-tap handler: toggles between 1x and 2.5x at the tapped point. */
internal fun zoomOnDoubleTap(
    scale: MutableFloatState,
    cw: Float,
    ch: Float,
    coroutineScope: CoroutineScope,
    offset: MutableState<Offset>,
    fitW: Float,
    fitH: Float,
): (Offset) -> Unit = ZoomToggleAction(cw, ch, coroutineScope, scale, offset, fitW, fitH)::invoke

/** Opens or closes the viewer's replace menu. */
internal fun setMenuOpen(menu: MutableState<Boolean>, open: Boolean) {
    menu.value = open
}
