/*
 * Lets the user choose a model in a bottom sheet. A search field and three filter chips narrow the
 * list through ModelPicking.filter. A tap on a model only stages it in pending, and an AlertDialog
 * then asks before onReplace receives the new id. ModelRow renders one entry as a list item, with
 * its details joined on one line.
 */
package com.a42r.scooterparking.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.a42r.scooterparking.domain.ModelFilters
import com.a42r.scooterparking.domain.ModelPicking
import com.a42r.scooterparking.domain.OModel

/** Colour of secondary text: model details, empty-list notes. */
internal val MutedText: Color
    @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onSurfaceVariant

/**
 * Bottom sheet listing OpenRouter's image-capable [models], with a search field and the
 * free / paid / recommended filters ([ModelPicking.filter]). Tapping a model stages it; once the
 * user confirms, it replaces [currentId] through [onReplace].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModelPickerSheet(
    title: String,
    models: List<OModel>,
    loading: Boolean,
    currentId: String?,
    onReplace: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The search text and the three chip flags are created by the state factories given to
    // remember, so they survive recomposition.
    val query = remember(QueryStateFactory)
    val free = remember(FreeStateFactory)
    val paid = remember(PaidStateFactory)
    val recommended = remember(RecommendedStateFactory)
    // Holds the model that was tapped but not yet confirmed. While it is non-null, the confirm
    // dialog below is shown.
    val pending = remember { mutableStateOf<OModel?>(null) }
    val filters = ModelFilters(recommended = recommended.value, free = free.value, paid = paid.value)
    // The filtered list is recomputed only when the models, the query text or the filters key
    // changes, not on every recomposition.
    val shown = remember(models, query.value, filters) { ModelPicking.filter(models, query.value, filters) }

    // skipPartiallyExpanded opens the sheet fully expanded instead of stopping half-way.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            // The change handler is remembered per query state, so the same object is reused
            // across recompositions.
            OutlinedTextField(
                value = query.value,
                onValueChange = remember(query) { ModelPickerSheetQueryChange(query) },
                label = { Text("Search models") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip handler is remembered against the state it flips, as with the query.
                FilterChip(selected = free.value, onClick = remember(free) { ModelPickerSheetToggleFree(free) }, label = { Text("Free") })
                FilterChip(selected = paid.value, onClick = remember(paid) { ModelPickerSheetTogglePaid(paid) }, label = { Text("Paid") })
                FilterChip(
                    selected = recommended.value,
                    onClick = remember(recommended) { ModelPickerSheetToggleRecommended(recommended) },
                    label = { Text("Recommended") },
                )
            }
            // The bar only signals loading. The list below still renders whatever [models]
            // currently holds.
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // The list lives outside the Column so it scrolls on its own. Its rows are built from the
        // filtered models, the loading flag, the current id and the pending state.
        LazyColumn(content = ModelPickerSheetList(shown, loading, currentId, pending))
    }

    // Resolves the name to show for the current model. If no model matches, the raw id is used, so
    // an unknown "a/b" shows as "a/b". A null currentId gives an empty string.
    pending.value?.let { model ->
        val currentName = models.firstOrNull { it.id == currentId }?.name ?: currentId.orEmpty()
        // Dismissing the dialog or pressing Cancel clears pending, which closes it without calling
        // onReplace.
        AlertDialog(
            onDismissRequest = { pending.value = null },
            text = { Text(ModelPicking.confirmQuestion(currentName, model.name)) },
            confirmButton = { TextButton(onClick = ReplaceModelAction(onReplace, model, pending)) { Text("Replace") } },
            dismissButton = { TextButton(onClick = { pending.value = null }) { Text("Cancel") } },
        )
    }
}

/** One model of the picker: name, price, context and id; a tick marks the one in use. */
@Composable
fun ModelRow(model: OModel, isCurrent: Boolean, onSelect: () -> Unit) {
    // Only the non-null parts are joined. For example, cost "Free", contextK 128, not recommended
    // and id "x/y" give "Free · 128K context · x/y". The check mark appears only on the current
    // model.
    ListItem(
        modifier = Modifier.clickable(onClick = onSelect),
        headlineContent = { Text(model.name) },
        supportingContent = {
            Text(
                listOfNotNull(model.costLabel, model.contextK?.let { "${it}K context" }, "Recommended".takeIf { model.recommended }, model.id)
                    .joinToString(" · "),
                color = MutedText,
                style = MaterialTheme.typography.bodySmall,
            )
        },
        trailingContent = if (isCurrent) {
            { Icon(Icons.Filled.Check, contentDescription = "In use") }
        } else null,
    )
}
