/*
 * Ties one file to a remove callback, so removal can run as a no-argument action.
 */
package com.a42r.scooterparking.ui

import java.io.File

internal class PhotoStripRemoveAction(
    private val onRemove: (File) -> Unit,
    private val f: File,
) : () -> Unit {
    override fun invoke() {
        onRemove(f)
    }
}
