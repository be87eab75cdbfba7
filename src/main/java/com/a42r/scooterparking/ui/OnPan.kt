package com.a42r.scooterparking.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

/** Drag handler of the location map: consumes the change and pans the viewport. */
internal class OnPan(
    private val vp: MapViewport,
    private val tilePx: Float,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(
        change: PointerInputChange,
        offset: Offset,
    ) {
        // Consumed so other pointer handlers do not also act on this drag.
        change.consume()
        // Pixel deltas are converted through tilePx, so it must match the drawn tile size.
        vp.panPx(offset.x, offset.y, tilePx)
    }
}
