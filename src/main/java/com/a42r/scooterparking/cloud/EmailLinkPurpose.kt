package com.a42r.scooterparking.cloud

/**
 * What a pending sign-in link is for, identified by its [key].
 */
enum class EmailLinkPurpose(val key: String) {
    /**
     * Keys are stored and read back with of(); renaming one makes pending links with the old key
     * unrecognised.
     */
    SIGN_IN("signin"),
    ADD_EMAIL("link");

    companion object {
        /**
         * Returns null for an unknown key.
         */
        fun of(key: String): EmailLinkPurpose? = entries.find { it.key == key }
    }
}
