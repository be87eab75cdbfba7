package com.a42r.scooterparking.ui

/**
 * A null days value on All means no time limit; Month is fixed at 30 days.
 */
enum class Period(val label: String, val days: Int?) {
    Week("Week", 7), Month("Month", 30), Year("Year", 365), All("All", null)
}
