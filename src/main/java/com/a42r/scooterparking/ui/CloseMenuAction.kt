package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState

// Closes the replace dropdown menu.
internal class CloseMenuAction(private val menu: MutableState<Boolean>) {
    /**
     * Only closes the menu and leaves any pending confirmation as it is.
     */
    operator fun invoke() {
        setMenuOpen(menu, false)
    }
}
