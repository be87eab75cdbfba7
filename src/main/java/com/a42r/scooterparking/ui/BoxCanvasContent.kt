package com.a42r.scooterparking.ui

import android.graphics.Bitmap

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.a42r.scooterparking.domain.NormBox

// The id-fix close-up stage: the loaded base bitmap (CircularProgressIndicator while decoding)
// fitted into the available area at its true aspect ratio, shown in the IdBoxCanvas for editing
// the box. It closes over the box state, busy flag, and base bitmap state.
internal class BoxCanvasContent(
    private val idFixBusy: Boolean,
    private val boxState: MutableState<NormBox?>,
    private val idFixBase: State<Bitmap?>,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxWithConstraintsScope) {
        val base = idFixBase.value
        if (base == null) {
            CircularProgressIndicator(color = Color.White)
        } else {
            // Fit the base at its true aspect ratio, leaving room for the handle padding.
            val pad = 16.dp
            // Clamped to 1.dp so a tiny or zero layout never gives zero or negative sizes that
            // would break the ratio maths below.
            val maxW = (scope.maxWidth - pad * 2).coerceAtLeast(1.dp)
            val maxH = (scope.maxHeight - pad * 2).coerceAtLeast(1.dp)
            // A zero-height bitmap would make this Infinity or NaN; the rest of the fit assumes a
            // positive height.
            val aspect = base.width.toFloat() / base.height
            // Picks the limiting side. For example, a 300x200 area with aspect 2.0 is
            // wider-than-base false (1.5 < 2), so width 300 and height 150; with aspect 1.0 the
            // height limits, giving 200x200.
            val canvasW = if (maxW / maxH > aspect) maxH * aspect else maxW
            val canvasH = canvasW / aspect
            val box = boxState.value
            // Keyed on the busy flag so the listener is rebuilt when a fix starts or ends;
            // otherwise it would keep the stale flag.
            val onBoxChange = remember(idFixBusy, boxState) { BoxChangeListener(idFixBusy, boxState) }
            IdBoxCanvas(
                image = base,
                box = box,
                onBox = onBoxChange,
                modifier = Modifier.size(width = canvasW + pad * 2, height = canvasH + pad * 2),
                margin = pad,
            )
        }
    }
}
