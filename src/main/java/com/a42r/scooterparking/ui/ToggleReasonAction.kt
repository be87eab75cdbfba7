/*
 * Binds one violation type to a toggle callback, giving a no-argument action that passes that type
 * on each call.
 */
package com.a42r.scooterparking.ui

import com.a42r.scooterparking.data.ViolationType

internal class ToggleReasonAction(
    private val onToggle: (ViolationType) -> Unit, private val t: ViolationType
) : () -> Unit {
    override fun invoke() = onToggle(t)
}
