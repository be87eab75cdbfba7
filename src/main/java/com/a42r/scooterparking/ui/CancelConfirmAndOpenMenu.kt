package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState

// Dismisses a pending inline confirmation and opens the replace menu.
internal class CancelConfirmAndOpenMenu(private val confirm: InlineConfirmController, private val menu: MutableState<Boolean>) {
    operator fun invoke() {
        // Any pending inline confirmation is cancelled before the menu opens, so the confirm
        // prompt and the dropdown are never both active.
        confirm.cancel()
        setMenuOpen(menu, true)
    }
}
