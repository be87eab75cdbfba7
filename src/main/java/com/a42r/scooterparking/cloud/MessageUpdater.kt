package com.a42r.scooterparking.cloud

import androidx.compose.runtime.MutableState

// Shows the given text as the screen's message.
class MessageUpdater(
    private val message: MutableState<String?>
) : (String) -> Unit {
    /**
     * Overwrites any previous message; there is no queue, so only the latest text is shown.
     */
    override fun invoke(text: String) { message.value = text }
}
