package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState

import com.a42r.scooterparking.domain.NormBox

// The id-fix close-up canvas reports every changed box here; closes over the box state and
// whether the fix is mid-flight.
internal class BoxChangeListener(
    private val idFixBusy: Boolean,
    private val boxState: MutableState<NormBox?>,
) : (NormBox) -> Unit {
    /**
     * The busy flag is fixed at construction, so a new listener is needed whenever it changes; the
     * remember keys handle that.
     */
    override fun invoke(newBox: NormBox) {
        // No-op while the fix is busy.
        if (!idFixBusy) boxState.value = newBox
    }
}
