/*
 * When invoked, sets the shared Boolean state to false, so composables reading it recompose.
 */
package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState

internal class DismissReasonAction(
    private val openState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { openState.value = false }
}
