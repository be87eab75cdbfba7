package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableState

import java.io.File

// Picking a photo in the strip clears any id fix and makes that photo the current one.
internal class ClearPhotoAction(
    private val vm: ReportViewModel,
    private val f: File,
    private val photoState: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        // Cleared before the switch so fix state from the old photo never attaches to the new one.
        vm.clearIdFix()
        photoState.value = f
    }
}
