/*
 * A double tap picks a target scale and hands it, with tap point, view size and fit size, to
 * zoomTo.
 */
package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope

// Double tap toggles between 1× and 2.5× at the point where the finger tapped.
internal class ZoomToggleAction(private val cw: Float, private val ch: Float, private val scope: CoroutineScope, private val scale: MutableFloatState, private val offset: MutableState<Offset>, private val fitW: Float, private val fitH: Float) {
    operator fun invoke(tap: Offset) {
        // Scales above 1.1 return to 1; e.g. 1.05 still zooms to 2.5.
        zoomTo(cw, ch, scope, scale, offset, fitW, fitH, if (scale.floatValue > 1.1f) 1f else 2.5f, tap)
    }
}
