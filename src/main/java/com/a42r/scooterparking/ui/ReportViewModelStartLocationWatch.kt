/*
 * Feeds location fixes into the view model until one passes BestFix.good or the watch times out.
 * If no fix reached state by then, the status moves from FINDING to NO_FIX.
 */
package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.BestFix
import com.a42r.scooterparking.domain.Fix
import com.a42r.scooterparking.domain.LocationStatus

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update

internal class ReportViewModelStartLocationWatch(private val seed: Fix?, private val model: ReportViewModel) : suspend () -> Unit {
    override suspend fun invoke() {
        // Offer the seed and the last known fix, then wait up to two minutes
        // for updates until a good fix arrives.
        seed?.let { model.offerFix(it) }
        model.app.location.lastFix()?.let { model.offerFix(it) }
        // Skips the update stream if the seed or last fix already gave a good bestFix.
        if (!BestFix.good(model.bestFix)) {
            withTimeoutOrNull(BestFix.WATCH_MS) {
                // firstOrNull stops at the first update that leaves bestFix good; on timeout the
                // block is cancelled and yields null.
                model.app.location.updates().firstOrNull {
                    model.offerFix(it)
                    BestFix.good(model.bestFix)
                }
            }
        }
        if (model._state.value.fix == null) {
            // The update lambda rechecks both conditions, so a fix or status set meanwhile is
            // kept.
            model._state.update { s ->
                if (s.fix == null && s.locationStatus == LocationStatus.FINDING) {
                    s.copy(locationStatus = LocationStatus.NO_FIX)
                } else {
                    s
                }
            }
        }
    }
}
