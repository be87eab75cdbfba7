/*
 * Takes a file and an include flag and does nothing with either.
 */
package com.a42r.scooterparking.ui

import java.io.File

private object PhotoStripSelectionLambda : (File, Boolean) -> Unit {
    override fun invoke(
        file: File,
        include: Boolean,
    ) = Unit
}
