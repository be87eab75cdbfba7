package com.a42r.scooterparking.domain

/** What one AI re-check did to the AI-maintainable fields. */
data class AiMergeResult(
    val fields: AiFields,
    val changed: Set<ReportField>,                // fields whose value changed
    val suggestions: List<AiSuggestion>           // AI values diverging from user-held slots
)
