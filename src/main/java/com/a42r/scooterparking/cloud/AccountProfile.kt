package com.a42r.scooterparking.cloud

import org.json.JSONObject

/**
 * A user's profile as returned by the backend.
 */
data class AccountProfile(
    val uid: String,
    val fields: ProfileFields,
    val verifiedEmails: List<String>,
    val nickname: String = "",
    val avatarUrl: String? = null,
    /** True when the response carries any of `display_name`, `phone` or `contact_email`. */
    val profileSupported: Boolean = false,
) {
    /**
     * A blank address is never verified, even if the list holds one. Matching goes through
     * `ProfileFields.sameEmail`, not plain equality.
     */
    fun isVerified(email: String): Boolean =
        email.isNotBlank() && verifiedEmails.any { ProfileFields.sameEmail(it, email) }

    /**
     * Parsing lives here so the private `str` helper stays local.
     */
    companion object {
        /**
         * Missing keys become empty strings; contact e-mail falls back to `email` and nickname to
         * `public_name` when blank. A `verified_emails` array that is present but empty or all
         * blank yields an empty list, with no fallback to `email`.
         */
        fun parse(o: JSONObject) = AccountProfile(
            uid = o.str("uid"),
            fields = ProfileFields(
                name = o.str("display_name"),
                email = o.str("contact_email").ifBlank { o.str("email") },
                phone = o.str("phone"),
            ),
            // The non-blank entries of `verified_emails` if present, otherwise the
            // login e-mail alone when it is not blank.
            verifiedEmails = o.optJSONArray("verified_emails")?.let { a ->
                (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
            } ?: o.str("email").takeIf(String::isNotBlank)?.let { listOf(it) } ?: emptyList(),
            nickname = o.str("nickname").ifBlank { o.str("public_name") },
            avatarUrl = o.str("avatar_url").ifBlank { null },
            profileSupported = o.has("display_name") || o.has("phone") || o.has("contact_email"),
        )

        /** A JSON null (read back as "null") becomes empty. */
        private fun JSONObject.str(key: String): String =
            optString(key).let { if (it == "null") "" else (it ?: "") }
    }
}
