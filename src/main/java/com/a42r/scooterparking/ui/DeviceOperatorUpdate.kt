package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.DeviceDraft

// Choosing an operator resets "other"/email; a typed name is no longer "other".
internal class DeviceOperatorUpdate(private val name: String) : (DeviceDraft) -> DeviceDraft {
    /**
     * Clearing otherOperatorEmail stops an address from an earlier "other" choice from staying attached
     * to a listed operator.
     */
    override fun invoke(d: DeviceDraft): DeviceDraft =
        d.copy(operator = name, otherOperator = false, otherOperatorEmail = "", operatorEdited = true)
}
