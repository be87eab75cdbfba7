/*
 * Holds one sign-in identity of the account and turns the JSON "identities" array into a list of
 * them, with title and subtitle giving the text to show for each row.
 */
package com.a42r.scooterparking.cloud

import org.json.JSONObject

/**
 * One of the ways you can sign in to this account.
 */
data class SignInMethod(
    val id: Long,
    /** email | google */
    val kind: String,
    val label: String,
    val email: String?,
    val primary: Boolean,
    val contact: Boolean,
    /** true for the row describing the session in use */
    val current: Boolean,
    val lastUsedAt: String?,
) {
    /**
     * Email rows show the address, or the label when the address is missing; Google rows show the
     * fixed word "Google"; any other kind shows its label.
     */
    val title: String get() = if (kind == "email") (email ?: label) else if (kind == "google") "Google" else label

    val subtitle: String?
        get() = when {
            // Email rows get no subtitle because the title already shows the address.
            kind == "email" -> null
            else -> email
        }

    companion object {
        fun parseAll(json: JSONObject): List<SignInMethod> {
            // A missing or non-array "identities" key gives an empty list instead of failing.
            val array = json.optJSONArray("identities") ?: return emptyList()
            return buildList {
                for (i in 0 until array.length()) {
                    val o = array.getJSONObject(i)
                    add(
                        SignInMethod(
                            id = o.optLong("id"),
                            kind = o.optString("kind"),
                            label = o.optString("label"),
                            email = o.optString("email").takeIf { it.isNotBlank() && it != "null" },
                            primary = o.optBoolean("primary"),
                            contact = o.optBoolean("contact"),
                            current = o.optBoolean("current"),
                            lastUsedAt = o.optString("last_used_at").takeIf { it.isNotBlank() && it != "null" },
                        ),
                    )
                }
            }
        }
    }
}
