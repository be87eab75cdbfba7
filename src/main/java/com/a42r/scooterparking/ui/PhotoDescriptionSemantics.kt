package com.a42r.scooterparking.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.a42r.scooterparking.domain.PhotoPrivacy
import com.a42r.scooterparking.domain.Privacy

/**
 * Sets the photo tile's content description, including what the AI found when the photo
 * is not clear.
 */
internal class PhotoDescriptionSemantics(
    private val index: Int,
    private val clear: Boolean,
    private val privacy: PhotoPrivacy,
) : (SemanticsPropertyReceiver) -> Unit {
    /**
     * Index is zero-based; the spoken number adds one, so index 0 is read as "Photo 1".
     */
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // Says "no personal info" only when clear; otherwise it names the findings and the blur.
        semantics.contentDescription =
            "Photo ${index + 1}: " +
                if (clear) "no personal info — sent as is" else "the AI found ${Privacy.describe(privacy.findings)}; it will be blurred"
    }
}
