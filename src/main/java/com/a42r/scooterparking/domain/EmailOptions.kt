package com.a42r.scooterparking.domain

/** The sender's options for what an operator e-mail carries beyond the report itself. */
object EmailOptions {
    /**
     * Whether the hosted copy asks the server for an open beacon: only when the sender tracks
     * opens ([trackOpens]) and the e-mail can carry the beacon ([canEmbed]).
     */
    fun requestBeacon(trackOpens: Boolean, canEmbed: Boolean): Boolean = trackOpens && canEmbed
}
