/*
 * Callable that sets the shared help flag to false, hiding the help text.
 */
package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState

internal class HideHelpAction(private val help: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() {
        help.value = false
    }
}
