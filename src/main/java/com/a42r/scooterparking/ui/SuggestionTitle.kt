/*
 * Shows a suggestion's main text on one line, truncated with an ellipsis.
 */
package com.a42r.scooterparking.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.a42r.scooterparking.domain.PlacesClient

internal class SuggestionTitle(
    private val suggestion: PlacesClient.Suggestion,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The text is always emitted, even when it is blank, unlike the subtitle.
        Text(suggestion.main, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}
