package com.a42r.scooterparking.domain

import org.json.JSONObject

/** Where the server hosts a report's full-size photos, and its open beacon when one was asked for. */
data class PhotoLinks(val urls: List<String>, val beacon: String?) {
    companion object {
        /** The backend's `photo_links` object (`{urls: [...], beacon: url|null}`); null when absent. */
        fun parse(o: JSONObject?): PhotoLinks? {
            if (o == null) return null
            val urls = o.optJSONArray("urls")
            // A missing `urls` array gives an empty list, and a null or blank beacon gives null,
            // so callers never see "".
            return PhotoLinks(
                urls = (0 until (urls?.length() ?: 0)).map { urls!!.getString(it) },
                beacon = if (o.isNull("beacon")) null else o.optString("beacon").ifBlank { null },
            )
        }
    }
}
