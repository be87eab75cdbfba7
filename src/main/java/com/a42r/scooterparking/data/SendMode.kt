package com.a42r.scooterparking.data

/**
 * How finished reports get delivered.
 */
enum class SendMode {
    /** Let the user review the draft before it is sent. */
    REVIEW_FIRST,
    /** Send automatically through Gmail. */
    AUTO_SEND_GMAIL,
    /** Save a Gmail draft. */
    GMAIL_DRAFT,
    /** No email; report through the operator website. */
    WEBSITE,
}
