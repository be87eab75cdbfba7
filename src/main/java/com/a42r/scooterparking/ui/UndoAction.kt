/*
 * Wraps the edit state's undo as a plain no-argument callback.
 */
package com.a42r.scooterparking.ui

internal class UndoAction(private val ed: RedactionEditState) : () -> Unit {
    override fun invoke() = ed.undo()
}
