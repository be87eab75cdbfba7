package com.a42r.scooterparking.ui

/**
 * Who also receives every report while the team tests the app; blank when the reports go to the
 * operators only, as the send flow does now.
 */
val reviewRecipient: String = ""
