/*
 * Excludes a device draft and stores the given text as its duplicateNote.
 */
package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.DeviceDraft

internal class SwitchOffNoteUpdate(private val note: String) : (DeviceDraft) -> DeviceDraft {
    override fun invoke(device: DeviceDraft): DeviceDraft = device.copy(included = false, duplicateNote = note)
}
