/*
 * Lists the kinds of private detail a finding can mark, each with a wire string and two display
 * labels, and maps loose wire strings back to a kind.
 */
package com.a42r.scooterparking.domain

import java.util.Locale

enum class PrivacyType(val wire: String, val label: String, val short: String) {
    FACE("face", "a person's face", "Face"),
    LICENSE_PLATE("license_plate", "a car number plate", "Plate"),
    OTHER_PII("other_pii", "personal information", "Personal info");

    companion object {
        /** Maps the wire strings the model may return; anything unrecognised is null. */
        fun fromWire(s: String?): PrivacyType? {
            // Normalizes the input so " Number-Plate " becomes number_plate, which matches
            // LICENSE_PLATE; a null input yields null.
            val key = s?.trim()?.lowercase(Locale.ROOT)?.replace(' ', '_')?.replace('-', '_')
                ?: return null
            return when (key) {
                "face" -> FACE
                "license_plate", "plate", "licence_plate", "number_plate" -> LICENSE_PLATE
                "other_pii", "pii", "other" -> OTHER_PII
                else -> null
            }
        }
    }
}
