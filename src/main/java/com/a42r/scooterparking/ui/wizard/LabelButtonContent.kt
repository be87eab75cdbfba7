/*
 * Button content for a row that shows only the fixed label text given at construction.
 */
package com.a42r.scooterparking.ui.wizard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class LabelButtonContent(
    private val label: String,
) {
    @Composable
    operator fun invoke(scope: RowScope) =
        Text(label)
}
