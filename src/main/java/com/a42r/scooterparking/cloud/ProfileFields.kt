package com.a42r.scooterparking.cloud

import org.json.JSONObject

/** The editable account fields, held locally and mirrored into the account. */
data class ProfileFields(
    val name: String = "",
    val email: String = "",
    val phone: String = "",
) {
    /** Trimmed, whitespace-collapsed copy used for comparison and sending. */
    fun clean(): ProfileFields = ProfileFields(
        name = name.trim().replace(Regex("\\s+"), " "),
        email = email.trim(),
        phone = phone.trim(),
    )

    /**
     * Values are written as stored, not cleaned; call clean() first when the sent form is wanted.
     */
    fun toJson(): String =
        JSONObject().put("name", name).put("email", email).put("phone", phone).toString()

    companion object {
        // Null input and unparseable JSON both give null; a missing key reads as an empty string.
        fun fromJson(raw: String?): ProfileFields? {
            if (raw == null) return null
            return runCatching {
                JSONObject(raw).let {
                    ProfileFields(
                        name = it.optString("name"),
                        email = it.optString("email"),
                        phone = it.optString("phone"),
                    )
                }
            }.getOrNull()
        }

        /** Email comparison ignoring case and surrounding whitespace. */
        fun sameEmail(a: String, b: String): Boolean =
            a.trim().equals(b.trim(), ignoreCase = true)
    }
}
