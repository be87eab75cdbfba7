package com.a42r.scooterparking.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

// Thumbnail a11y: the photo's position and whether it is the one in use.
internal class PhotoDescription(
    private val i: Int,
    private val selected: Boolean,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // The index is zero-based, so it is shown plus one: index 0 is read as "Photo 1".
        semantics.contentDescription =
            "Photo ${i + 1}" + if (selected) ", in use" else ", use this photo for the vehicle ID"
    }
}
