package com.a42r.scooterparking.data

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Active filter criteria for the Reports history list.
 * All fields are optional — an empty filter (all defaults) shows everything.
 */
data class ReportFilter(
    // Location / radius
    val centerLat: Double? = null,
    val centerLng: Double? = null,
    val radiusKm: Double = 2.0,

    // Operator
    val operators: Set<String> = emptySet(),   // empty = all operators

    // Date range
    val fromMillis: Long? = null,
    val toMillis: Long? = null,

    // Status groups
    val statuses: Set<StatusGroup> = emptySet(),
) {
    /**
     * Needs both coordinates; radiusKm alone never activates the location filter.
     */
    val nearActive get() = centerLat != null && centerLng != null
    /**
     * Counts criteria, not values: three operators still count as one.
     */
    val activeCount get() = listOf(
        nearActive,
        operators.isNotEmpty(),
        fromMillis != null || toMillis != null,
        statuses.isNotEmpty(),
    ).count { it }

    /** Returns true if [r] passes all active filter criteria. */
    fun matches(r: Report): Boolean {
        // Status group
        if (statuses.isNotEmpty() && statuses.none { r.status in it.statuses }) return false

        // Operator (case-insensitive match against r.brand)
        if (operators.isNotEmpty() && operators.none { it.equals(r.brand, ignoreCase = true) }) return false

        // Date range
        if (fromMillis != null && r.createdAt < fromMillis) return false
        // The range is half-open: a report at exactly toMillis is excluded, so adjacent ranges
        // never double-count.
        if (toMillis   != null && r.createdAt >= toMillis)  return false

        // Location / radius
        if (nearActive) {
            // With a location filter active, reports without coordinates are always excluded.
            if (r.lat == null || r.lng == null) return false
            // The boundary is inclusive: a report exactly radiusKm away still matches.
            if (distanceKm(centerLat!!, centerLng!!, r.lat, r.lng) > radiusKm) return false
        }

        return true
    }

    companion object {
        /** Haversine great-circle distance in km. */
        fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            // Mean Earth radius in km, so the result is in km.
            val R = 6371.0
            val dLat = Math.toRadians(lat2 - lat1)
            val dLng = Math.toRadians(lng2 - lng1)
            val a = sin(dLat / 2) * sin(dLat / 2) +
                    cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                    (sin(dLng / 2) * sin(dLng / 2))
            // One degree of latitude (lat 0 to 1, same longitude) gives about 111.2 km.
            return R * 2 * atan2(sqrt(a), sqrt(1 - a))
        }
    }
}
