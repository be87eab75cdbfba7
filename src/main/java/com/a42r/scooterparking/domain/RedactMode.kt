package com.a42r.scooterparking.domain

/** How the boxes render: blurred (the default) or a solid blackout. */
enum class RedactMode(val wire: String) {
    BLUR("blur"),
    BLACKOUT("blackout"),
    ;

    companion object {
        /** Permissive read: unknown / empty → [BLUR]. */
        fun fromWire(s: String?): RedactMode = entries.firstOrNull { it.wire == s?.trim()?.lowercase() } ?: BLUR
    }
}
