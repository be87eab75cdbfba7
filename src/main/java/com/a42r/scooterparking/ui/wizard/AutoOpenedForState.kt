/*
 * Creates a new Compose string state, starting empty, on every invocation.
 */
package com.a42r.scooterparking.ui.wizard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AutoOpenedForState : () -> MutableState<String> {
    override fun invoke() = mutableStateOf("")
}
