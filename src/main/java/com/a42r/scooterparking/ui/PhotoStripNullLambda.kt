/*
 * Returns null for every file, whatever file is passed in.
 */
package com.a42r.scooterparking.ui

import java.io.File

private object PhotoStripNullLambda : (File) -> Nothing? {
    override fun invoke(
        f: File,
    ): Nothing? = null
}
