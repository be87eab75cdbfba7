/*
 * Turns a click into one GPS locate by raising the shared locating flag and launching
 * locateFixAndMove, which lowers the flag once the fix attempt returns.
 */
package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState
import com.a42r.scooterparking.domain.PlacesClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LocateMyLocationAction(
    private val scope: CoroutineScope,
    private val locating: MutableState<Boolean>,
    private val vm: ReportViewModel,
    private val vp: MapViewport,
    private val picked: MutableState<PlacesClient.Picked?>,
    private val message: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Taps during a pending locate are ignored, so at most one runs.
        if (locating.value) return
        locating.value = true
        scope.launch {
            locateFixAndMove(vm, vp, locating, picked, message)
        }
    }
}
