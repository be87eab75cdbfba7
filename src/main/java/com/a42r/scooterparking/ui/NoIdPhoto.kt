package com.a42r.scooterparking.ui

import java.io.File

/**
 * Returns false for every file, so no photo counts as marked as the ID photo.
 */
internal object NoIdPhoto : (File) -> Boolean {
    /**
     * The argument is never read, so the result is the same for any file.
     */
    override fun invoke(
        file: File,
    ): Boolean = false
}
