/*
 * Supplies a new Compose Boolean state starting at false, and every call yields an independent
 * state.
 */
package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object PaidStateFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
