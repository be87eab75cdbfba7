package com.a42r.scooterparking.ui

import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion

// Marks the node as a polite live region, so changes are announced without moving focus and
// without interrupting whatever the screen reader is currently reading.
internal object PoliteLiveRegion : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // Polite waits for the current speech to end, unlike Assertive, which interrupts.
        semantics.liveRegion = LiveRegionMode.Polite
    }
}
