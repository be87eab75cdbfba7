/*
 * Callback that sets the shared Boolean whyState flag back to false.
 */
package com.a42r.scooterparking.ui.wizard

import androidx.compose.runtime.MutableState

internal class AnalyseOrManualDismiss(
    private val whyState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        whyState.value = false
    }
}
