package com.a42r.scooterparking.ui

import java.io.File

/**
 * Always answers false, whatever file is passed in.
 */
internal object PhotoStripFalseLambda : (File) -> Boolean {
    override fun invoke(
        f: File,
    ): Boolean = false
}
