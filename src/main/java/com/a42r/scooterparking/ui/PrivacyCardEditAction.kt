/*
 * Binds a fixed file to an edit callback as a no-argument action.
 */
package com.a42r.scooterparking.ui

import java.io.File

internal class PrivacyCardEditAction(private val edit: (File) -> Unit, private val file: File) : () -> Unit {
    override fun invoke() {
        edit(file)
    }
}
