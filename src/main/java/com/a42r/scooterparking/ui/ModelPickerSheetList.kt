/*
 * Fills a lazy column with one row per shown model, then an empty-result message when it applies,
 * then a trailing spacer. Rows are keyed by model id through KeyAt and ModelIdSelector, and all
 * rows share one null content type. Each row gets the shared pending state, so a tap stages a
 * model there.
 */
package com.a42r.scooterparking.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.a42r.scooterparking.domain.OModel

internal class ModelPickerSheetList(
    private val shown: List<OModel>,
    private val loading: Boolean,
    private val currentId: String?,
    private val pending: MutableState<OModel?>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        val items = shown
        // Rows are keyed by model id.
        lazyColumn.items(
            count = items.size,
            key = KeyAt(ModelIdSelector, items),
            contentType = ContentTypeAt(NullContentType, items),
        ) { index -> ModelItem(this, index, items, currentId, pending) }

        // The message appears only once loading has finished, so if shown is empty and loading is
        // true, the column holds just the spacer.
        if (shown.isEmpty() && !loading) {
            lazyColumn.item {
                Text(
                    "No matching models.",
                    color = MutedText,
                    modifier = Modifier.padding(16.dp),
                )
            }
        }
        // Always added last, after the rows and any message, so the list ends with room for the
        // navigation bar.
        lazyColumn.item { Spacer(Modifier.navigationBarsPadding()) }
    }
}
