package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState

// Shows the shot coach's help text.
internal class ShowHelpAction(private val help: MutableState<Boolean>) : () -> Unit {
    /**
     * Setting the shared state to true makes the shot coach show its help text; invoking again
     * while already shown changes nothing.
     */
    override operator fun invoke() {
        help.value = true
    }
}
