package com.a42r.scooterparking.domain

import com.a42r.scooterparking.data.ViolationType

/**
 * The AI-maintainable part of a [com.a42r.scooterparking.ui.ReportViewModel.UiState]: only the fields the model may read, propose, or
 * have re-judged on change.
 */
data class AiFields(
    val operator: String = "",
    val operatorConfidence: Float = 0f,
    val deviceId: String = "",
    val deviceIdConfidence: Float = 0f,
    val reasons: Set<ViolationType> = emptySet(),
    val aiReasonCount: Int = 0,
    val notes: String = "",
    val urgent: Boolean = false,
    val urgentReason: String = "",
    /** The AI's confidence in the problems it named; null when it named none. */
    val problemConfidence: Float? = null,
)
