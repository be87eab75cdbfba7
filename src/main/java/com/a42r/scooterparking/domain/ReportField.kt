package com.a42r.scooterparking.domain

/**
 * The one vocabulary the app speaks about its own editable facts — which field, and its
 * plain-English name wherever it is shown — so adding a new editable fact is one enum entry.
 */
enum class ReportField(val label: String) {
    /**
     * The label is lower-case so it can sit mid-sentence wherever it is shown.
     */
    OPERATOR("operator"),
    DEVICE_ID("device ID"),
    REASONS("problems"),
    NOTES("notes"),
    URGENT("danger flag"),
    LOCATION("location"),
}
