/*
 * A click handler that sets the privacy type of one redaction box.
 */
package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.PrivacyType

internal class RedactionSetTypeAction(
    private val ed: RedactionEditState,
    private val index: Int,
    private val type:PrivacyType
) : () -> Unit {
    override fun invoke() {
        // Uses the index and type captured when the handler was built.
        ed.setType(index, type)
    }
}
