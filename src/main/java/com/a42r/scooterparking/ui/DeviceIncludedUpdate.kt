package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.DeviceDraft

/**
 * Sets only included; every other draft field is carried over unchanged.
 */
internal class DeviceIncludedUpdate(private val on: Boolean) : (DeviceDraft) -> DeviceDraft {
    override fun invoke(d: DeviceDraft): DeviceDraft = d.copy(included = on)
}
