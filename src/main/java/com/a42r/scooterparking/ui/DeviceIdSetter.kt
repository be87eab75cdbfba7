/*
 * Sets a draft's device id and marks it edited; the unreadable flag stays set only while the new
 * id is blank.
 */
package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.DeviceDraft

internal class DeviceIdSetter(private val id: String) : (DeviceDraft) -> DeviceDraft {
    override fun invoke(d: DeviceDraft) =
        d.copy(
            deviceId = id,
            idUnreadable = d.idUnreadable && id.isBlank(),
            idEdited = true,
        )
}
