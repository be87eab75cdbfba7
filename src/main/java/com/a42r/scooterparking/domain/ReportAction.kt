package com.a42r.scooterparking.domain

/** What the Detail screen offers for a report, given where its website report sits and whether
 *  photos were kept. Pure — no Android types. */
enum class ReportAction {
    /** Have the website mail a fresh confirmation link + code. */
    RESEND_CONFIRMATION,

    /** Point the user at their own mail client. */
    OPEN_EMAIL_HINT,

    /** Save the report's photos. */
    SAVE_PHOTOS,

    /** Share the report's photos. */
    SHARE_PHOTOS,
}
