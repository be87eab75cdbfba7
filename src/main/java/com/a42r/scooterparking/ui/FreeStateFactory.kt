/*
 * Supplies a new Compose Boolean state that starts false, and each call returns a separate state
 * object.
 */
package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object FreeStateFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
