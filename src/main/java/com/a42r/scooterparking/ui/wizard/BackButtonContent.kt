/*
 * Draws an outlined Back button that shares the row's width by weight, has a minimum height of
 * 56dp, and is disabled when canGoBack is false.
 */
package com.a42r.scooterparking.ui.wizard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class BackButtonContent(
    private val onBack: () -> Unit,
    private val canGoBack: Boolean,
) {
    @Composable
    operator fun invoke(scope: RowScope) =
        OutlinedButton(
            onClick = onBack,
            modifier = with(scope) { Modifier.weight(1f) }.heightIn(min = 56.dp),
            enabled = canGoBack,
            content = { Text("Back") },
        )
}
