/*
 * A no-argument action that reports the KEEP choice to its callback.
 */
package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.PrivacyChoice

internal class PrivacyReviewChooseKeep(private val onChoose: (PrivacyChoice) -> Unit) : () -> Unit {
    override fun invoke() {
        onChoose(PrivacyChoice.KEEP)
    }
}
