/*
 * Sets an accessibility content description that says which photo the vehicle ID is read from.
 */
package com.a42r.scooterparking.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal class IdBadgeDescription(
    private val i: Int,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // The index starts at zero, so an i of 0 reads as photo 1.
        semantics.contentDescription =
            "The vehicle ID is read from photo ${i + 1}"
    }
}
