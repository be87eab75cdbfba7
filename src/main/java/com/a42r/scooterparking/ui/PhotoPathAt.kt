/*
 * Maps a photo index to that file's absolute path; an index outside the list throws.
 */
package com.a42r.scooterparking.ui

import java.io.File

internal class PhotoPathAt(
    private val photos: List<File>,
) : (Int) -> String {
    override fun invoke(photoIndex: Int): String = photos[photoIndex].absolutePath
}
