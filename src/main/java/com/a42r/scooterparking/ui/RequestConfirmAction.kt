package com.a42r.scooterparking.ui

// Requests an inline confirmation for [key].
internal class RequestConfirmAction(private val confirm: InlineConfirmController, private val key: String) {
    operator fun invoke() {
        // Only forwards the key; matching a later confirmation to this key is up to the
        // controller.
        confirm.request(key)
    }
}
