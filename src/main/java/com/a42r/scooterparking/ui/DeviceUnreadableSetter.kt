/*
 * Copies a draft, replacing only its unreadable-id flag with the given value.
 */
package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.DeviceDraft

internal class DeviceUnreadableSetter(private val on: Boolean) :
    (DeviceDraft) -> DeviceDraft {
    override fun invoke(d: DeviceDraft) = d.copy(idUnreadable = on)
}
