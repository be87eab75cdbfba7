/*
 * Invoking it hands the bound photo file to the removal callback.
 */
package com.a42r.scooterparking.ui

import java.io.File

// Removes the current photo.
internal class RemoveAction(private val onRemove: (File) -> Unit, private val current: File) {
    operator fun invoke() {
        onRemove(current)
    }
}
