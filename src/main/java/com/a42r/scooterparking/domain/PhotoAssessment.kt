package com.a42r.scooterparking.domain

/**
 * The model's judgment for one photo. Only [index] is required; the rest
 * default to empty/null when absent.
 */
data class PhotoAssessment(
    /** 0-based position in the batch. */
    val index: Int,
    val usefulFor: List<String> = emptyList(),
    /** null = no usable signal. */
    val quality: Float? = null,
    /** null = no usable signal. */
    val recommended: Boolean? = null,
)
