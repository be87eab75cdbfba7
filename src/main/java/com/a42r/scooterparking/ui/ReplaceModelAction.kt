/*
 * Applies the pending replacement by clearing the pending model and then passing the new model's
 * id to onReplace.
 */
package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState
import com.a42r.scooterparking.domain.OModel

internal class ReplaceModelAction(
    private val onReplace: (String) -> Unit,
    private val newModel: OModel,
    private val pending: MutableState<OModel?>,
) : () -> Unit {
    override fun invoke() {
        // Cleared before the callback runs, so pending is already null while onReplace executes.
        pending.value = null
        onReplace(newModel.id)
    }
}
