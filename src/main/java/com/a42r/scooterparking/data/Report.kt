/*
 * Holds a single scooter parking report as one immutable record, carrying its location and
 * address, detected brand and device ID with their confidence scores, the outgoing message,
 * personal-detail inclusion flags, status and AI drafting bookkeeping.
 */
package com.a42r.scooterparking.data

/**
 * Lists, photos, privacy, draft, analysis and device data are kept as JSON text, and equality and
 * copy() cover every property. Fields added with defaults (schemaVersion 1, empty strings, zero
 * counters, null timestamps) let callers omit them.
 */
data class Report(
    val id: Long = 0,
    val ref: String,
    val createdAt: Long,
    val lat: Double?,
    val lng: Double?,
    val accuracyM: Float?,
    val addressRoad: String?,
    val addressCity: String?,
    val addressState: String?,
    val addressCounty: String?,
    val brand: String?,
    val brandConfidence: Float?,
    val deviceId: String?,
    val deviceIdConfidence: Float?,
    val violationsJson: String,
    val notes: String,
    val photosJson: String,
    val mapImage: String?,
    val sendMode: SendMode,
    val recipient: String,
    val subject: String,
    val body: String,
    val includeName: Boolean,
    val includeEmail: Boolean,
    val includePhone: Boolean,
    val includeCityState: Boolean,
    val status: ReportStatus,
    val providerMessageId: String?,
    val sentAt: Long?,
    val schemaVersion: Int = 1,
    val urgent: Boolean = false,
    val privacyJson: String = "",
    val draftJson: String = "",
    val analysisJson: String = "",
    val aiAttempts: Int = 0,
    val aiNextAttemptAt: Long = 0,
    val aiLastError: String = "",
    val aiModel: String = "",
    val aiDraftedAt: Long? = null,
    val aiResolvedAt: Long? = null,
    val lodgedAt: Long? = null,
    val originalsPurgedAt: Long? = null,
    val incidentRef: String = "",
    val devicesJson: String = "",
    // Opt-in to public sharing of this report; on by default.
    val publicOptIn: Boolean = true,
)
