/*
 * Names the ten kinds of suspected violation that each Violation records as its type.
 */
package com.a42r.scooterparking.data

/**
 * Kinds of suspected parking violation.
 */
enum class ViolationType {
    BLOCKING_PATH,
    BLOCKING_DOOR_OR_RAMP,
    IN_ROADWAY,
    IN_MEDIAN_OR_GRASS,
    IN_BIKE_LANE,
    DUMPED_OR_DOWN,
    DAMAGED_OR_ABANDONED,
    IN_WATER,
    DANGEROUS_HAZARD,
    OTHER,
}
