/*
 * Builds an action that reports a file with its include flag flipped, so an inc of true sends
 * false.
 */
package com.a42r.scooterparking.ui

import java.io.File

private class PhotoStripToggleAction(
    private val onToggleInclude: (File, Boolean) -> Unit,
    private val f: File,
    private val inc: Boolean,
) : () -> Unit {
    override fun invoke() {
        onToggleInclude(f, !inc)
    }
}
