/*
 * Creates a fresh Compose Boolean state initialised to false, and each call returns a separate
 * state object.
 */
package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object RecommendedStateFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
