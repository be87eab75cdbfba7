/*
 * Truncates each incoming display name to its first 40 characters and stores the result in the
 * shared Compose state.
 */
package com.a42r.scooterparking.cloud

import androidx.compose.runtime.MutableState

/**
 * Caps the public display-name field at 40 chars.
 */
internal class PublicNameFilter(
    private val publicNameState: MutableState<String>,
) : (String) -> Unit {

    override fun invoke(name: String) { setPublicName(publicNameState, name.take(40)) }
}

private fun setPublicName(state: MutableState<String>, name: String) { state.value = name }
