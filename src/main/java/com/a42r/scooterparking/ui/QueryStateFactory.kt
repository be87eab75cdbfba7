/*
 * Supplies a new Compose String state that starts empty, and every call yields an independent
 * state.
 */
package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object QueryStateFactory : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
