/*
 * Draws a check badge in the top-start corner of the enclosing Box. The badge shows whether an
 * item is included and lets the user flip that. A 48 dp toggleable area is announced to
 * accessibility services as a checkbox, and a smaller circle icon sits inside it.
 */
package com.a42r.scooterparking.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The include/exclude check in a photo tile's top-start corner: ticked while the photo goes with
 * the report. The touch target is 48 dp though the visible badge is smaller.
 */
@Composable
fun BoxScope.IncludeBadge(included: Boolean, label: String, onToggle: () -> Unit) {
    // The new value from toggleable is ignored, and onToggle only asks the caller to flip its own
    // state. So the tick shows whatever [included] the caller passes back. Screen readers hear
    // "Include" followed by [label].
    Box(
        Modifier
            .align(Alignment.TopStart)
            .size(48.dp)
            .toggleable(value = included, role = Role.Checkbox, onValueChange = { onToggle() })
            .semantics { contentDescription = "Include $label" },
        contentAlignment = Alignment.TopStart,
    ) {
        // The icon gets no description of its own because the enclosing Box already carries it.
        // The 22 dp icon, inset by 4 dp, is drawn on a circular background so it stays visible
        // over any photo.
        Icon(
            if (included) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
            contentDescription = null,
            modifier = Modifier.padding(4.dp).size(22.dp).background(Color(0xCC000000), CircleShape),
            tint = if (included) MaterialTheme.colorScheme.primary else Color.White,
        )
    }
}
