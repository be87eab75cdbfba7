package com.a42r.scooterparking.cloud

import org.json.JSONObject

/**
 * An email-link send whose outcome hasn't been seen yet, stored as JSON via [toJson] and
 * [fromJson].
 */
data class PendingEmailLink(
    val email: String,
    val purpose: EmailLinkPurpose,
    val invite: String? = null,
    val contact: Boolean = false,
    val sentAtMs: Long,
) {
    /** True while less than [KEEP_MS] has passed since the send, and the send is not in the future. */
    fun isFresh(nowMs: Long): Boolean = nowMs - sentAtMs in 0 until KEEP_MS

    /**
     * A null invite is written as an empty string, which fromJson reads back as null.
     */
    fun toJson(): String =
        JSONObject()
            .put("email", email)
            .put("purpose", purpose.key)
            .put("invite", invite ?: "")
            .put("contact", contact)
            .put("at", sentAtMs)
            .toString()

    companion object {
        /** How long a send is worth remembering for [isFresh]: one day. */
        const val KEEP_MS = 24 * 60 * 60_000L

        // A null, malformed or incomplete record yields null rather than throwing; runCatching
        // also absorbs a missing "email" key.
        fun fromJson(raw: String?): PendingEmailLink? = runCatching {
            val o = JSONObject(raw ?: return null)
            PendingEmailLink(
                email = o.getString("email").takeIf(EmailAddress::isValid) ?: return null,
                purpose = EmailLinkPurpose.of(o.optString("purpose")) ?: return null,
                invite = o.optString("invite").takeIf { it.isNotBlank() },
                contact = o.optBoolean("contact"),
                sentAtMs = o.optLong("at"),
            )
        }.getOrNull()
    }
}
