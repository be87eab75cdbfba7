/*
 * Binds a fixed file to a three-argument toggle callback, so callers pass only the finding and its
 * on/off state.
 */
package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.PrivacyFinding
import java.io.File

internal class PrivacyCardFindingToggle(private val onToggle: (File, PrivacyFinding, Boolean) -> Unit, private val file: File) : (PrivacyFinding, Boolean) -> Unit {
    override fun invoke(finding: PrivacyFinding, on: Boolean) {
        onToggle(file, finding, on)
    }
}
