/*
 * Sets the accessibility label for a photo's review control, shown one-based: index 2 reads
 * "Review photo 3".
 */
package com.a42r.scooterparking.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal class PrivacyCardReviewDescription(private val i: Int) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "Review photo ${i + 1}"
    }
}
