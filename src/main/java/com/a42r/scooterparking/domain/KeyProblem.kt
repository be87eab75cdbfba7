package com.a42r.scooterparking.domain

/**
 * wire is the stored form; fromWire maps it back.
 */
enum class KeyProblem(val wire: String) {
    CREDITS("credits"),
    AUTH("auth");

    val banner: String
        get() = "AI usage limits reached — your OpenRouter key " +
            (if (this == CREDITS) "is out of credits" else "is no longer valid") +
            ". Fill in the report yourself or save it as a draft."

    // Advice depends on the kind: CREDITS keeps the account and needs
    // credits, AUTH needs a new key.
    val fix: String
        get() = when (this) {
            CREDITS -> "Add credits to your OpenRouter account (or choose a free model), then tap Check again."
            AUTH -> "Your OpenRouter key was revoked or has expired. Reconnect OpenRouter to get a new key."
        }

    companion object {
        /**
         * Unknown or null strings give null rather than a default problem, so a stored value that
         * matches no wire form reads as no problem.
         */
        fun fromWire(s: String?): KeyProblem? = entries.firstOrNull { it.wire == s }
    }
}
