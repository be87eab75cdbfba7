package com.a42r.scooterparking.domain

/** States of the location step. */
enum class LocationStatus { IDLE, FINDING, ADDRESS, NO_FIX, NO_ADDRESS }
