package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.DeviceDraft

/**
 * Sets only includedInFine; every other draft field is carried over unchanged.
 */
private class DeviceIncludedUpdate(private val on: Boolean) : (DeviceDraft) -> DeviceDraft {
    override fun invoke(d: DeviceDraft): DeviceDraft = d.copy(includedInFine = on)
}
