package com.a42r.scooterparking.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.a42r.scooterparking.domain.PlacesClient

/**
 * The trailing affordance of the search field.
 *
 *  - a progress spinner while a search is in flight;
 *  - a button that clears the query and its suggestions while there's text;
 *  - nothing for a blank field.
 */
@Composable
internal fun SearchAffordance(
    searching: MutableState<Boolean>,
    query: MutableState<String>,
    suggestions: MutableState<List<PlacesClient.Suggestion>>,
) {
    // Checked first, so while a search is in flight the spinner replaces the clear button even
    // when the query has text.
    when {
        searching.value -> CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
        )
        // The action is remembered once; it captures the state holders rather than their values,
        // so it still clears the current query.
        query.value.isNotEmpty() -> IconButton(onClick = remember { LocationPickerClear(query, suggestions) }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Clear search")
        }
        // Blank query: no affordance.
    }
}
