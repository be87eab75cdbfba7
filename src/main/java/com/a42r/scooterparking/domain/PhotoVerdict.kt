package com.a42r.scooterparking.domain

/**
 * The index is a 0-based photo position, matching the indexes used by PhotoSelection.
 */
data class PhotoVerdict(
    val index: Int,
    val view: PhotoView?,
    val usable: Boolean,
    val issue: String,
    /** Privacy findings for this photo. */
    val privacy: List<PrivacyFinding> = emptyList(),
)
