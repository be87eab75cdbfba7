/*
 * Builds a draft update for a typed operator: name and email are trimmed, and the draft is marked
 * as other and edited.
 */
package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.DeviceDraft

internal class DeviceOtherOperatorUpdate(private val name: String, private val email: String) :
    (DeviceDraft) -> DeviceDraft {
    override fun invoke(d: DeviceDraft): DeviceDraft =
        d.copy(operator = name.trim(), otherOperator = true, otherOperatorEmail = email.trim(), operatorEdited = true)
}
