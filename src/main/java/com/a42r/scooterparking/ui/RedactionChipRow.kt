/*
 * Builds the chip list of a redaction editor from a RedactionEditState: one chip per overridden
 * box, one per committed box, then one chip that adds a box. Click handlers are action objects
 * that capture the shared edit state and an item index, so they only read or change that state
 * when tapped. Only a committed chip whose index equals ed.selected is drawn as selected.
 */
package com.a42r.scooterparking.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AssistChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.a42r.scooterparking.domain.NormBox

/** Chip row for the overridden boxes and the committed redaction boxes, followed by a chip
 *  that adds a new box (disabled once the editor is full). */
internal class RedactionChipRow(
    private val ed: RedactionEditState,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Overridden boxes first, then the committed boxes.
        scope.itemsIndexed(ed.overridden) { i, box ->
            InputChip(
                selected = false, onClick = RedactionOverrideAction(ed, i),
                label = { RedactionOverrideLabel(box) },
                leadingIcon = keptVisibleChipIcon(), trailingIcon = { RedactionOverrideTrailing(ed, box, i) },
            )
        }
        // The index i counts from zero within committed.boxes alone, separate from the overridden
        // indices, so the select and remove actions address committed boxes by that position.
        scope.itemsIndexed(
            ed.committed.boxes,
        ) { i, box ->
            InputChip(
                selected = i == ed.selected, onClick = RedactionSelectAction(ed, i),
                leadingIcon = { RedactionChipAvatar(box) },
                label = { RedactionChipLabel(i, box) },
                trailingIcon = {
                    IconButton(onClick = RedactionRemoveAction(ed, i), Modifier.size(32.dp)) { RedactionIconContent(i, box) }
                },
            )
        }
        scope.item {
            // Each tap adds the same fixed NormBox, and the chip is disabled while ed.full is
            // true.
            AssistChip(
                onClick = { ed.add(NormBox(0.35f, 0.40f, 0.30f, 0.20f)) },
                leadingIcon = addAreaChipIcon(),
                label = addAreaChipLabel(),
                enabled = !ed.full,
            )
        }
    }
}
