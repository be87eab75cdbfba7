/*
 * Writes the switch value straight into the shared showOriginal state.
 */
package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState

internal class PrivacyReviewShowOriginalToggle(private val showOriginal: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        showOriginal.value = v
    }
}
