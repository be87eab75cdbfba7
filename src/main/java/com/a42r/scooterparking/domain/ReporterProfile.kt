package com.a42r.scooterparking.domain

/** Who sends a report, and which of their details the e-mail shares. */
data class ReporterProfile(
    val name: String = "",
    val email: String = "",
    val phone: String = "",
    val includeName: Boolean = false,
    val includeEmail: Boolean = false,
    val includePhone: Boolean = false,
    val includeCityState: Boolean = true,
    /** Shares no contact details; the operator is pointed back to the service instead. */
    val isAnonymous: Boolean = true,
)
