/*
 * Holds one immutable analysis result: brand and device ID with confidence scores, detected
 * devices, violations, urgency, privacy findings, photo assessments, and ID-reading details.
 */
package com.a42r.scooterparking.domain

import com.a42r.scooterparking.data.Violation

/**
 * Every property has a default, so Analysis() is an empty result with fromAi false and failure
 * null, and copy() with named arguments sets only the known fields. primary stays 0 even when
 * devices is empty, so check devices before indexing it.
 */
data class Analysis(
    val brand: String? = null,
    val brandConfidence: Float = 0f,
    val deviceId: String? = null,
    val deviceIdConfidence: Float = 0f,
    val devices: List<DetectedDevice> = emptyList(),
    val moreDevices: Int = 0,
    val violations: List<Violation> = emptyList(),
    val notes: String = "",
    val urgent: Boolean = false,
    val urgentConfidence: Float = 0f,
    val urgentReason: String = "",
    val missingViews: Set<PhotoView> = emptySet(),
    val retakeAdvice: String = "",
    val fromAi: Boolean = false,
    val photoPrivacy: List<List<PrivacyFinding>> = emptyList(),
    val photoAssessments: List<PhotoAssessment> = emptyList(),
    val recommendedPhotos: List<Int>? = null,
    val failure: AiFailure? = null,
    val rawContent: String? = null,
    val modelUsed: String? = null,
    val coach: CoachFields? = null,
    val idFormat: IdReader.FormatStatus = IdReader.FormatStatus.UNKNOWN,
    val idSource: String? = null,
    val idBoxes: Map<Int, NormBox> = emptyMap(),
    val idPhoto: Int? = null,
    val idPassDone: Boolean = false,
    /** Index of the primary device in [devices]. */
    val primary: Int = 0,
)
