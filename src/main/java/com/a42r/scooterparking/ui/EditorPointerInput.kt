package com.a42r.scooterparking.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp

import com.a42r.scooterparking.domain.BoxGeometry
import com.a42r.scooterparking.domain.RedactBox

/**
 * Handles one gesture on the editor canvas: a tap selects or deselects a
 * box, a drag moves a box, resizes it by a corner handle, or draws a new
 * one. A second finger cancels the gesture.
 *
 * The image is drawn inset by [margin] on each side; pointer positions are
 * taken relative to that inset rect, and drag deltas are converted to
 * fractions of its width and height before being handed to [BoxGeometry].
 */
internal suspend fun AwaitPointerEventScope.editorPointerInput(
    margin: Float,
    ed: RedactionEditState,
    handlePx: Float,
    slopPx: Float,
) {
    val down = awaitFirstDown()

    // Width and height of the inset image rect; every fraction and delta below divides by these,
    // so a canvas no wider or taller than 2 * margin makes them zero or negative.
    val w = size.width - 2 * margin
    val h = size.height - 2 * margin
    fun xFrac(x: Float) = (x - margin) / w
    fun yFrac(y: Float) = (y - margin) / h
    // Deltas are always measured from the touch-down point, not the previous event, so each frame
    // rebuilds the box from the committed original.
    fun imgDeltaX(p: Offset, start: Offset) = (p.x - start.x) / w
    fun imgDeltaY(p: Offset, start: Offset) = (p.y - start.y) / h

    val downImg = down.position - Offset(margin, margin)
    // Minimum box size as a fraction of the image: at least 2%, or 20 dp if that is larger, e.g.
    // 20 dp at 2.5 px/dp on a 1000 px rect gives 0.05.
    val minW = maxOf(0.02f, 20.dp.toPx() / w)
    val minH = maxOf(0.02f, 20.dp.toPx() / h)
    // The hit test and every edit below work on the COMMITTED list as it
    // was at gesture start, not on the moving `live` boxes.
    val committed = ed.committed.boxes
    // Hit test uses the touch-down point relative to the inset rect, so one result drives the
    // whole gesture.
    val hit = BoxGeometry.hitTest(
        committed.map { it.box }, ed.selected,
        downImg.x, downImg.y,
        w, h,
        handlePx, slopPx,
    )

    var dragging = false
    var cancelled = false
    while (true) {
        val event = awaitPointerEvent()
        // Two or more fingers on screen: drop any in-progress drag and
        // end the gesture without a tap.
        if (event.changes.count { it.pressed } > 1) {
            ed.live = null
            dragging = false
            cancelled = true
            break
        }
        val change = event.changes.firstOrNull { it.id == down.id }
        // Lifting or losing the original pointer ends the gesture; other pointers are ignored
        // until a second one is pressed.
        if (change == null || !change.pressed) break
        if (!dragging && (change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
            // Touch slop crossed: a drag on a box or handle selects that box;
            // a drag on empty space draws a new box, unless ed.full is set.
            if (hit is BoxGeometry.Hit.Inside) {
                ed.selected = hit.index
                dragging = true
            } else if (hit is BoxGeometry.Hit.Handle) {
                ed.selected = hit.index
                dragging = true
            } else if (hit == BoxGeometry.Hit.None && ed.full) {
                // Drawing is refused when ed.full is set, so the gesture ends without a tap or
                // commit.
                cancelled = true // no box created, no selection change
            } else {
                dragging = true // start a new box
            }
        }
        if (dragging) {
            // Consumed only while dragging, so pre-slop movement stays available to other
            // handlers.
            change.consume()
            val p = change.position
            val next = when (hit) {
                is BoxGeometry.Hit.Handle -> committed.mapIndexed { i, b ->
                    if (i != hit.index) b else b.copy(
                        box = BoxGeometry.resize(
                            b.box, hit.corner,
                            imgDeltaX(p, down.position), imgDeltaY(p, down.position),
                            minW = minW, minH = minH,
                        )
                    )
                }
                is BoxGeometry.Hit.Inside -> committed.mapIndexed { i, b ->
                    if (i != hit.index) b
                    else b.copy(
                        box = BoxGeometry.move(
                            b.box,
                            imgDeltaX(p, down.position),
                            imgDeltaY(p, down.position),
                        )
                    )
                }
                BoxGeometry.Hit.None -> {
                    // The new box is appended last, so its index equals the committed size.
                    ed.selected = committed.size
                    committed + RedactBox(
                        BoxGeometry.fromPoints(
                            xFrac(down.position.x), yFrac(down.position.y),
                            xFrac(p.x), yFrac(p.y),
                            minW = minW, minH = minH,
                        )
                    )
                }
            }
            // Only the live preview changes during the drag; committed stays as it was at
            // touch-down until commitLive.
            ed.live = next
        }
    }

    if (dragging) {
        // One commit per drag, after release, so the whole gesture is one history step.
        ed.commitLive()
    } else if (!cancelled) {
        // Tap: select what was hit at touch-down; tapping the interior of
        // the already-selected box deselects it, empty space deselects.
        ed.selected = when (hit) {
            is BoxGeometry.Hit.Inside -> if (hit.index == ed.selected) null else hit.index
            is BoxGeometry.Hit.Handle -> hit.index
            // Handle taps always keep the box selected; only an interior tap toggles.
            BoxGeometry.Hit.None -> null
        }
    }
}
