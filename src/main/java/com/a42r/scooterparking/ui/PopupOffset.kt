package com.a42r.scooterparking.ui

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import kotlin.math.roundToInt

/** Places the point marker so its tip (20dp left, 40dp up) sits on the point. */
internal class PopupOffset(
    private val px: Float,
    private val density: Density,
    private val py: Float,
) : (Density) -> IntOffset {
    /**
     * The density passed to the constructor is used, not the scope argument.
     */
    override fun invoke(scope: Density): IntOffset = with(density) {
        // At density 2, a point at (100, 300) gives (60, 220).
        IntOffset(
            (px - 20.dp.toPx()).roundToInt(),
            (py - 40.dp.toPx()).roundToInt(),
        )
    }
}
