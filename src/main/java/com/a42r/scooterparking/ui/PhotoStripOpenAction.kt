/*
 * Ties one file to an open callback, giving a no-argument action that passes it on.
 */
package com.a42r.scooterparking.ui

import java.io.File

internal class PhotoStripOpenAction(
    private val onOpen: (File) -> Unit,
    private val f: File,
) : () -> Unit {
    override fun invoke() {
        onOpen(f)
    }
}
