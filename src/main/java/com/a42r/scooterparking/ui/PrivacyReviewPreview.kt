/*
 * Loads a 900-size bitmap for the privacy review, which is the plain thumbnail while showOriginal
 * is true and otherwise a redacted preview from the photo store.
 */
package com.a42r.scooterparking.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.a42r.scooterparking.domain.App
import com.a42r.scooterparking.domain.PhotoPrivacy
import com.a42r.scooterparking.domain.PrivacyChoice
import java.io.File

internal suspend fun privacyReviewPreview(
    privacy: PhotoPrivacy,
    file: File,
    showOriginal: MutableState<Boolean>,
): Bitmap? {
    val ps = App.get().photoStore
    // Unless the user redacted the photo by hand, the preview is built with choice BLUR, even if
    // the stored choice is KEEP.
    val effective = if (privacy.userRedacted) privacy else privacy.copy(choice = PrivacyChoice.BLUR)
    return if (showOriginal.value) {
        ps.thumbnail(file, 900)
    } else {
        ps.redactedPreview(file, effective, 900)
    }
}
