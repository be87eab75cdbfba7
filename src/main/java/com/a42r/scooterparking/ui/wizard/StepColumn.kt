/*
 * Wraps a step's content in a full-size column that scrolls vertically, with 16.dp side padding,
 * 12.dp top and bottom padding and 12.dp between children.
 */
package com.a42r.scooterparking.ui.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Standard scrolling, padded container shared by every step. */
@Composable
fun StepColumn(content: @Composable ColumnScope.() -> Unit) {
    // The padding comes after verticalScroll, so it sits inside the scrolled content and scrolls
    // with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}
