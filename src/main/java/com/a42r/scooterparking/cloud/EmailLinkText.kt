package com.a42r.scooterparking.cloud

/**
 * Pulls the one-time link out of whatever the user pasted.
 *
 * Any `https://…` URL is pulled out of the pasted text, so HTML with the link inside an `href`
 * works too; then the first one carrying Firebase's action-link fingerprint is taken, so other
 * URLs in the text are skipped.
 */
object EmailLinkText {

    /** An `https://` URL, ending at whitespace, angle brackets or quotes. */
    private val URL = Regex("""https://[^\s<>"']+""")

    /** The one-time link in [text], or null when there isn't one. */
    fun extract(text: String): String? =
        URL.findAll(text)
            // Trailing punctuation around a link in text is not part of it.
            .map { it.value.trimEnd('.', ',', ')', ']') }
            .firstOrNull { url ->
                "oobCode" in url ||
                    "/__/auth/links" in url ||
                    "/__/auth/action" in url
            }
}
