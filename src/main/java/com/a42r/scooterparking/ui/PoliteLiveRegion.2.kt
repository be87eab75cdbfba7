package com.a42r.scooterparking.ui

import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion

/**
 * Announces changes to screen readers without interrupting whatever they
 * are currently reading.
 */
private val PoliteLiveRegion: SemanticsPropertyReceiver.() -> Unit = {
    liveRegion = LiveRegionMode.Polite
}
