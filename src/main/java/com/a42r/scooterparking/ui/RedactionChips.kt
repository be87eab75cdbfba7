package com.a42r.scooterparking.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.BlurOn
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.a42r.scooterparking.domain.BoxSource
import com.a42r.scooterparking.domain.RedactBox

// The chips of RedactionChipRow: one per area kept visible, one per hidden area, and "Add area".

/** Tapping a kept-visible chip blurs that area again. */
internal class RedactionOverrideAction(private val ed: RedactionEditState, private val i: Int) : () -> Unit {
    override fun invoke() = ed.restore(i)
}

/** Tapping a hidden area's chip selects it, or deselects it when it is selected already. */
internal class RedactionSelectAction(private val ed: RedactionEditState, private val i: Int) : () -> Unit {
    override fun invoke() {
        ed.selected = if (ed.selected == i) null else i
    }
}

/**
 * Removes a hidden area. An area the AI found is kept as "not personal info", so its finding is
 * cleared too; an area the user drew just goes.
 */
internal class RedactionRemoveAction(private val ed: RedactionEditState, private val i: Int) : () -> Unit {
    override fun invoke() {
        if (ed.committed.boxes.getOrNull(i)?.source == BoxSource.AI) ed.override(i) else ed.delete(i)
    }
}

/** Label of a kept-visible chip. */
@Composable
internal fun RedactionOverrideLabel(box: RedactBox) {
    Text("${box.type.short}: kept visible", maxLines = 1)
}

/** Trailing icon of a kept-visible chip: blur again, greyed out when no more areas fit. */
@Composable
internal fun RedactionOverrideTrailing(ed: RedactionEditState, box: RedactBox, i: Int) {
    Icon(
        Icons.Filled.BlurOn, "Blur ${box.type.short.lowercase()} ${i + 1} again",
        Modifier.size(18.dp),
        tint = if (ed.full) Color.Gray else LocalContentColor.current,
    )
}

/** Leading icon of a kept-visible chip. */
internal fun keptVisibleChipIcon(): @Composable () -> Unit = {
    Icon(Icons.Filled.Visibility, null, Modifier.size(18.dp))
}

/** A hidden area's colour, as its outline on the photo. */
@Composable
internal fun RedactionChipAvatar(box: RedactBox) {
    Box(Modifier.size(12.dp).background(box.type.color(), CircleShape))
}

/** A hidden area's chip label: its number and what it hides. */
@Composable
internal fun RedactionChipLabel(i: Int, box: RedactBox) {
    Text("${i + 1}. ${box.type.short}", maxLines = 1)
}

/** The remove icon of a hidden area's chip. */
@Composable
internal fun RedactionIconContent(i: Int, box: RedactBox) {
    Icon(Icons.Filled.Close, "Remove area ${i + 1} (${box.type.short})", Modifier.size(18.dp))
}

/** Label of the "Add area" chip. */
internal fun addAreaChipLabel(): @Composable () -> Unit = { Text("Add area") }

/** Leading icon of the "Add area" chip. */
internal fun addAreaChipIcon(): @Composable () -> Unit = {
    Icon(Icons.Filled.Add, null, Modifier.size(18.dp))
}
