/*
 * Sets the accessibility label for a photo's redact control, shown one-based: index 0 reads "Blur
 * or redact photo 1".
 */
package com.a42r.scooterparking.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal class PrivacyCardRedactDescription(private val i: Int) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "Blur or redact photo ${i + 1}"
    }
}
