package com.a42r.scooterparking.data

/**
 * A scooter brand and its support contact.
 */
data class Brand(
    val name: String,
    /** Lower-case substrings matched against a reported operator name. */
    val aliases: List<String>,
    val supportEmail: String,
    val channelUrl: String? = null,
    /** ARGB colour. */
    val color: Long = 0xFF607D8B,
)
