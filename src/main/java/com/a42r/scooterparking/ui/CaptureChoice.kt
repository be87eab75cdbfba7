package com.a42r.scooterparking.ui

// Bundles the capture-choice sheet's callbacks + state into one value so the surface that renders it has a
// single declared input.
class CaptureChoice(
    val aiReason: String?,
    val onAnalyse: () -> Unit,
    val onManual: () -> Unit,
    val onClose: () -> Unit,
    val analyseEnabled: Boolean = true,
    val analyseLabel: String = "Analyse",
)
