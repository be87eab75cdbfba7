package com.a42r.scooterparking.domain

/** The kind of device in a [DeviceDraft]. */
enum class DeviceKind(val noun: String) {
    /**
     * The noun is the word shown for this kind, not its enum name.
     */
    SCOOTER("scooter"),
    EBIKE("e-bike"),
    OTHER("vehicle"),
}
