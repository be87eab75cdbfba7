package com.a42r.scooterparking.domain

/** The model pickers' filters: recommended-only plus two independent price axes
 *  — free-only and paid-only are opposites, neither or both is "all". */
data class ModelFilters(
    val recommended: Boolean = false,
    val free: Boolean = false,
    val paid: Boolean = false,
) {
    /**
     * True only for the same settings as ALL, where every model passes the filters.
     */
    val none get() = !recommended && !free && !paid
    companion object { val ALL = ModelFilters() }
}
