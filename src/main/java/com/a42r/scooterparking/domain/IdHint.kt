package com.a42r.scooterparking.domain

/**
 * Hint about where an operator's id number is found and what it looks like.
 *
 * [operator] is an opaque key.
 */
data class IdHint(
    val operator: String,
    /** Free-text description of where the number is located. */
    val locationHint: String? = null,
    /** Format of the id number. */
    val format: String? = null,
    /** An example id. */
    val example: String? = null,
) {
    /** True when at least one of the optional hint fields is non-blank. */
    val hasAny get() = !locationHint.isNullOrBlank() || !format.isNullOrBlank() || !example.isNullOrBlank()
}
