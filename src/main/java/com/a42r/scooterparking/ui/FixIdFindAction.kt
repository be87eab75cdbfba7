package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState

import java.io.File

// Clears the last read value, then looks for the ID on the CURRENT photo.
internal class FixIdFindAction(
    private val vm: ReportViewModel,
    private val current: File,
    private val readValue: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Cleared first, as in the re-read, so an old typed value can't outlive the new search.
        readValue.value = null
        vm.fixIdFind(current)
    }
}
