package com.a42r.scooterparking.domain

/** Photo perspectives, each with a descriptive label. */
enum class PhotoView(val label: String) {
    WIDE_CONTEXT("a wide shot showing where it is and how it affects people using the path"),
    /**
     * Each label is free text shown to describe the perspective, so wording changes alter that
     * description.
     */
    DEVICE_LOCATION("the device where it's parked"),
    ID_CLOSEUP("a close-up of the operator logo and ID number");

    /** The view's name in a few words, for lists of shots. */
    fun short(): String = when (this) {
        WIDE_CONTEXT -> "Wide shot"
        DEVICE_LOCATION -> "Scooter"
        ID_CLOSEUP -> "ID close-up"
    }
}
