package com.a42r.scooterparking.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.a42r.scooterparking.domain.App
import com.a42r.scooterparking.domain.NormBox
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Fetches a tile of up to ~[screenPx] for the current view (debounce 250 ms, so it doesn't decode on every
// pan frame). Only when the view shows more pixels than the base bitmap has — otherwise
// the tile and upscaling the base bitmap are the same (and nothing to fetch).
internal class ZoomTileLoad(private val sent: Boolean, private val fitW: Float, private val base: Bitmap, private val cw: Float, private val ch: Float, private val fitH: Float, private val tile: MutableState<Pair<NormBox, Bitmap>?>, private val scale: MutableFloatState, private val offset: MutableState<Offset>, private val file: File, private val screenPx: Int) {
    suspend fun run() {
        // The old tile is cleared first, so a stale region never draws over a view that has since
        // moved.
        tile.value = null
        // No tile below 1.5× zoom or when the shown width is at most 1.15× the base bitmap width.
        // Example: fitW 1000 at scale 2 gives 2000, and a base width of 1800 × 1.15 = 2070 means
        // no fetch.
        if (sent || (scale.floatValue < 1.5f) || ((fitW * scale.floatValue) <= base.width * 1.15f)) return
        delay(250)
        // These are the image's top-left corner on screen, with the image centred and then shifted
        // by offset.
        val l = cw / 2f + offset.value.x - fitW * scale.floatValue / 2f
        val t = ch / 2f + offset.value.y - fitH * scale.floatValue / 2f
        // Viewport edges as fractions of the image, clamped to 0..1 so the box stays inside the
        // photo.
        val x0 = ((0f - l) / (fitW * scale.floatValue)).coerceIn(0f, 1f)
        val y0 = ((0f - t) / (fitH * scale.floatValue)).coerceIn(0f, 1f)
        val x1 = ((cw - l) / (fitW * scale.floatValue)).coerceIn(0f, 1f)
        val y1 = ((ch - t) / (fitH * scale.floatValue)).coerceIn(0f, 1f)
        val rw = x1 - x0
        val rh = y1 - y0
        // Skips slivers of 1% or less per side.
        if (rw <= 0.01f || rh <= 0.01f) return
        val box = NormBox(x0, y0, rw, rh)
        val bm = withContext(Dispatchers.IO) {
            App.get().photoStore.region(file, box, screenPx)
        }
        // If decoding returns null, the tile stays null and the upscaled base bitmap is shown.
        if (bm != null) tile.value = box to bm
    }
}
