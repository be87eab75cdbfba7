package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState
import com.a42r.scooterparking.domain.PlacesClient

/**
 * One GPS fix, then move the viewport there and clear the picked place and
 * any message. Failure shows a message instead.
 */
internal suspend fun locateFixAndMove(
    vm: ReportViewModel,
    vp: MapViewport,
    locating: MutableState<Boolean>,
    picked: MutableState<PlacesClient.Picked?>,
    message: MutableState<String?>,
) {
    val fix = vm.locateNow()
    // Cleared before the outcome is applied so both success and failure end the spinner and
    // re-enable the button.
    locating.value = false
    if (fix != null) {
        // Zoom 17 is fixed here regardless of the current zoom.
        vp.moveTo(fix.lat, fix.lng, PIN_ZOOM)
        // The picked place is dropped because the viewport no longer shows it.
        picked.value = null
        message.value = null
    } else {
        message.value = "Couldn't get a GPS fix — search or move the map instead."
    }
}
