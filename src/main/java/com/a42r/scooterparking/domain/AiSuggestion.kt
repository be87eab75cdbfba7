package com.a42r.scooterparking.domain

/**
 * One AI-extracted suggested value for a report field, with its confidence.
 */

data class AiSuggestion(val field: ReportField, val value: String, val confidence: Float)
