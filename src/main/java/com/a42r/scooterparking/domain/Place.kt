package com.a42r.scooterparking.domain

/** Road and area names of a location. */
data class Place(
    var road: String? = null,
    var city: String? = null,
    var state: String? = null,
    var county: String? = null,
) {
    /** Non-null parts joined, most-specific first. */
    fun line(): String = listOfNotNull(road, city, state, county).joinToString(", ")

    /**
     * Blank parts are dropped here so no empty segments or stray commas appear, unlike line().
     */
    fun shortLine(): String = listOfNotNull(road, city).filter { it.isNotBlank() }.joinToString(", ")
}
