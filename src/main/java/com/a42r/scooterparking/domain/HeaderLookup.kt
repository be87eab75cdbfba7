package com.a42r.scooterparking.domain

import okhttp3.Response

/** Reads a header of the given response by name. */
internal class HeaderLookup(private val response: Response) : (String) -> String? {
    /**
     * Returns null when the header is absent; the lookup stays bound to this one response.
     */
    override fun invoke(name: String): String? = response.header(name)
}
