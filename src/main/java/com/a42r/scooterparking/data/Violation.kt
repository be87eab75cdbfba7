package com.a42r.scooterparking.data

/** One suspected violation with its confidence and a note. */
data class Violation(
    val type: ViolationType,
    val confidence: Float,
    val note: String,
)
