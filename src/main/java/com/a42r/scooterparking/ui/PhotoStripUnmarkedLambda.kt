package com.a42r.scooterparking.ui

import java.io.File

/**
 * Returns false for every file, so no photo counts as marked.
 */
internal object PhotoStripUnmarkedLambda : (File) -> Boolean {
    override fun invoke(
        file: File,
    ): Boolean = false
}
