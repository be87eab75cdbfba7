package com.a42r.scooterparking.ui

import java.text.DateFormat

// Formats a timestamp string with the duplicate dialog's DateFormat. It stays pure since it
// doesn't close over any UI state.
internal class LocalTimeFormatter(private val fmt: DateFormat) : (String) -> String {
    /**
     * Delegates so this class can be handed anywhere a plain (String) -> String is expected, and
     * the same DateFormat is reused on each call.
     */
    override fun invoke(iso: String) = duplicateDialogLocalTime(fmt, iso)
}
