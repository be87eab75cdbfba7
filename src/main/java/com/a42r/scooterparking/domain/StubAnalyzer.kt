package com.a42r.scooterparking.domain

import java.io.File

/**
 * Reports itself unavailable; callers can check available before relying on its result.
 */
class StubAnalyzer : DeviceAnalyzer {
    override val available = false
    /**
     * Only the notes are set; it is empty when no photos are attached.
     */
    override suspend fun analyze(photos: List<File>, fix: Fix?, place: Place?): Analysis =
        Analysis(
            notes = if (photos.isEmpty()) "" else "Photos attached. AI analysis offline — details entered by reporter."
        )
}
