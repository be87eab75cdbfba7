/*
 * Shows a suggestion's secondary text on a single line, ellipsized when it is too long.
 */
package com.a42r.scooterparking.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.a42r.scooterparking.domain.PlacesClient

internal class SuggestionSubtitle(
    private val suggestion: PlacesClient.Suggestion,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // When the text is blank, nothing is emitted, so no empty Text takes up space.
        if (suggestion.secondary.isNotBlank()) {
            Text(suggestion.secondary, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }
}
