/*
 * Draws a checkbox that is ticked only while its violation type is in the given selection.
 */
package com.a42r.scooterparking.ui

import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import com.a42r.scooterparking.data.ViolationType

internal class ReasonCheckbox(
    private val selected: Set<ViolationType>, private val t: ViolationType
) : @Composable () -> Unit {
    /**
     * A null onCheckedChange makes the box non-interactive, so the tick changes only when the
     * selection set passed in changes.
     */
    @Composable
    override fun invoke() = Checkbox(checked = t in selected, onCheckedChange = null)
}
