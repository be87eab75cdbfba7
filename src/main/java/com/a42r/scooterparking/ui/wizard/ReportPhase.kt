package com.a42r.scooterparking.ui.wizard

/** The phase of a report: capturing, analysing, AI unavailable, or ready. */
enum class ReportPhase { CAPTURE, ANALYSING, AI_UNAVAILABLE, READY }
