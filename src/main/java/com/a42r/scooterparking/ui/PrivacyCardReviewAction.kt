/*
 * Binds a fixed file to a review callback as a no-argument action.
 */
package com.a42r.scooterparking.ui

import java.io.File

internal class PrivacyCardReviewAction(private val onReview: (File) -> Unit, private val file: File) : () -> Unit {
    override fun invoke() {
        onReview(file)
    }
}
