/*
 * A no-argument action that reports the BLUR choice to its callback.
 */
package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.PrivacyChoice

internal class PrivacyReviewChooseBlur(private val onChoose: (PrivacyChoice) -> Unit) : () -> Unit {
    override fun invoke() {
        onChoose(PrivacyChoice.BLUR)
    }
}
