package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.PrivacyChoice

/**
 * Also reports BLUR, the same choice as PrivacyReviewChooseBlur.
 */
internal class PrivacyReviewChooseBlurOther(private val onChoose: (PrivacyChoice) -> Unit) : () -> Unit {
    override fun invoke() {
        onChoose(PrivacyChoice.BLUR)
    }
}
