package com.a42r.scooterparking.ui.wizard

/** Kinds of uncertainty the wizard can report for a step. */
enum class UncertainKind {
    /**
     * These kinds match the summary chips and the location and photo steps.
     */
    OPERATOR, DEVICE_ID, REASONS, LOCATION, PHOTOS,
    PHOTOS_CHANGED,
    PRIVACY,
    BLUR_FAILED,
    STALE,
    DETAILS,
}
