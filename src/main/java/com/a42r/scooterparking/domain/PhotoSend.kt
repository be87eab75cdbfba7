package com.a42r.scooterparking.domain

/** How a single photo is sent. */
enum class PhotoSend {
    ORIGINAL,
    REDACTED,
    BLOCKED,
}
