package com.a42r.scooterparking.domain

/**
 * An [Analysis] paired with the [fingerprint] it was cached under.
 */
data class CachedAnalysis(
    /** Fingerprint the [analysis] was cached under. */
    val fingerprint: String,
    /** The cached analysis result. */
    val analysis: Analysis,
)
