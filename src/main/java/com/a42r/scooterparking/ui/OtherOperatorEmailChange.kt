/*
 * Writes edited email text into shared Compose state, keeping at most the first 200 characters.
 */
package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState

internal class OtherOperatorEmailChange(
    private val email: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        email.value = newValue.take(200)
    }
}
