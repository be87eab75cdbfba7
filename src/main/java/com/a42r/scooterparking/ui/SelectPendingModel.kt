/*
 * Stages the captured model in the shared pending state; ClearPendingAction and ReplaceModelAction
 * later set that state back to null.
 */
package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState
import com.a42r.scooterparking.domain.OModel

internal class SelectPendingModel(
    private val model: OModel,
    private val pending: MutableState<OModel?>,
) : () -> Unit {
    override fun invoke() {
        pending.value = model
    }
}
