package com.a42r.scooterparking.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * The horizontal photo strip body. Each thumbnail has click-label "Use this
 * photo for the vehicle ID", and shows a corner "📍 ID" badge when it's the
 * currently-selected ID photo ([ReportViewModel.UiState.idPhoto]). The
 * selection border tracks the [current] photo, which is separate from the
 * ID photo. The clickable is disabled while [busy] is true and on the
 * already-selected photo.
 */
internal class PhotoStrip(
    private val photos: List<File>,
    private val current: File?,
    private val busy: Boolean,
    private val vm: ReportViewModel,
    private val photoState: MutableState<File?>,
    private val state: ReportViewModel.UiState,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Items are keyed by absolute path, so the same file appearing twice in photos would give
        // a duplicate key, which LazyList rejects at runtime.
        scope.items(
            photos,
            key = AbsolutePathOf,
        ) { p ->
            val index = photos.indexOf(p)
            val selected = p == current
            // Active selection toggles the border only; no corner indicator
            // for selection itself (the 📍 ID badge in the bottom-end corner
            // of the ID photo serves that purpose).
            // Picking a photo clears any id fix and makes it the current one.
            val pick = remember(p) { ClearPhotoAction(vm, p, photoState) }
            val selectBorderWidth = if (selected) 3.dp else 0.dp
            val selectBorderColor =
                if (selected) MaterialTheme.colorScheme.primary else Color.Transparent
            // Accessibility properties, remembered per position and selection.
            val a11y: SemanticsPropertyReceiver.() -> Unit = remember(index, selected) {
                {
                    // Positions are spoken 1-based: the item at index 0 reads "Photo 1".
                    contentDescription = "Photo ${index + 1}"
                    this.selected = selected
                }
            }
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(MaterialTheme.shapes.small)
                    .border(selectBorderWidth, selectBorderColor, MaterialTheme.shapes.small)
                    .clickable(
                        enabled = !busy && !selected,
                        onClickLabel = "Use this photo for the vehicle ID",
                    ) {
                        // The view model is told first, then the local current photo is updated;
                        // the ID badge follows state.idPhoto, not photoState.
                        vm.usePhotoForId(p)
                        pick()
                    }
                    .semantics(mergeDescendants = false, properties = a11y),
                contentAlignment = Alignment.TopStart,
            ) {
                Thumb(p, Modifier.fillMaxSize())
                // Corner "📍 ID" indicator on the currently-selected ID photo.
                if (p.absolutePath == state.idPhoto) {
                    Text(
                        text = "📍 ID",
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .background(Color(0xCC000000))
                            .padding(horizontal = 4.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
