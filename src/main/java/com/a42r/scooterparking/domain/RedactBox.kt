package com.a42r.scooterparking.domain

/**
 * A region to redact in a photo, with the [PrivacyType] it renders as, where it came from ([source]) and a
 * [confidence]. Defaults describe a user-drawn box.
 */
data class RedactBox(
    val box: NormBox,
    val type: PrivacyType = PrivacyType.OTHER_PII,
    val source: BoxSource = BoxSource.USER,
    val confidence: Float = 1f,
)
