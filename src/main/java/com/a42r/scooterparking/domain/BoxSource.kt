package com.a42r.scooterparking.domain

/**
 * Where an annotation box came from.
 *
 * The default is [USER]: a missing or unrecognized source parses as [USER].
 */
enum class BoxSource(
    /** Stable lowercase string persisted in the box JSON. */
    val wire: String,
) {
    AI("ai"),

    USER("user");

    companion object {
        /**
         * Parses a persisted source string; anything missing or unrecognized is
         * treated as [USER].
         */
        fun fromWire(value: String?): BoxSource =
            when (value?.trim()?.lowercase()) {
                "ai" -> AI
                else -> USER
            }
    }
}
