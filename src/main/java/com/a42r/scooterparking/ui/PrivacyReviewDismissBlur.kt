package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.PrivacyChoice

/**
 * Dismissing the prompt also reports BLUR, the same choice as PrivacyReviewChooseBlur.
 */
internal class PrivacyReviewDismissBlur(private val onChoose: (PrivacyChoice) -> Unit) : () -> Unit {
    override fun invoke() {
        onChoose(PrivacyChoice.BLUR)
    }
}
