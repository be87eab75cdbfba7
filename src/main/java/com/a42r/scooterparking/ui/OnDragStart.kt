package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Drag-start handler of the location map: marks the map as being dragged. */
internal class OnDragStart(private val dragging: MutableState<Boolean>) : (Offset) -> Unit {
    /**
     * The start offset is ignored; only the flag changes.
     */
    override fun invoke(offset: Offset) { dragging.value = true }
}
