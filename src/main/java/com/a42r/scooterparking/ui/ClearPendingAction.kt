/*
 * Resets the shared pending model to null, so no model stays staged in that state.
 */
package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState
import com.a42r.scooterparking.domain.OModel

internal class ClearPendingAction(
    private val pending: MutableState<OModel?>,
) : () -> Unit {
    override fun invoke() {
        pending.value = null
    }
}
