/*
 * Renders one row of the lazy model list, marking it current when its id equals currentId and
 * wiring its tap to stage that model in the shared pending state.
 */
package com.a42r.scooterparking.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.a42r.scooterparking.domain.OModel

@Composable
fun LazyItemScope.ModelItem(
    scope: LazyItemScope,
    index: Int,
    items: List<OModel>,
    currentId: String?,
    pending: MutableState<OModel?>,
) {
    val model = items[index]
    val isCurrent = model.id == currentId
    // Remembered with the model as key, so the same callback is reused across recompositions until
    // this row shows a different model.
    val select = remember<() -> Unit>(model) { SelectPendingModel(model, pending) }
    ModelRow(model = model, isCurrent = isCurrent, onSelect = select)
}
