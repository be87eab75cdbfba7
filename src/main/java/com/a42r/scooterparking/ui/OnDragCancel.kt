package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState

/** Drag-cancel handler of the location map: stops dragging without reporting. */
internal class OnDragCancel(private val dragging: MutableState<Boolean>) : () -> Unit {
    /**
     * Unlike drag end, no adjust callback runs, so a cancelled drag reports no new center.
     */
    override fun invoke() { dragging.value = false }
}
