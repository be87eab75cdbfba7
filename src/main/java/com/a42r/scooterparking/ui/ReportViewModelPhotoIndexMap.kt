/*
 * Maps a photo's index in the analysed hash list to the index of the same hash in the sent list.
 */
package com.a42r.scooterparking.ui

class ReportViewModelPhotoIndexMap(private val analysed: List<String>, private val sent: List<String>) : (Int) -> Int? {
    override fun invoke(i: Int): Int? {
        val hash = analysed.getOrNull(i) ?: return null
        // indexOf takes the first match, so duplicate hashes map to the earliest sent position.
        val j = sent.indexOf(hash)
        return if (j >= 0) j else null
    }
}
