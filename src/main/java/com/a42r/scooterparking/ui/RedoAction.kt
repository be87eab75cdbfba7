/*
 * Wraps the edit state's redo as a plain no-argument callback.
 */
package com.a42r.scooterparking.ui

internal class RedoAction(private val ed: RedactionEditState) : () -> Unit {
    override fun invoke() = ed.redo()
}
