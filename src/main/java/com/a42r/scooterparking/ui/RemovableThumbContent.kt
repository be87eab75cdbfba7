/*
 * Draws a stack of layers inside the caller's Box, where each later child paints over the earlier
 * ones, so the image sits beneath the dimming, the labels and the badges. The thumbnail is decoded
 * on the IO dispatcher and delivered through Compose state, so the first frames show a plain
 * placeholder. Inclusion, AI pick and ID status come from caller-supplied predicates, asked with
 * this file on each recomposition. A tap on the include badge sends the file and the opposite of
 * its current state to onToggleInclude, so the caller owns the include state.
 */
package com.a42r.scooterparking.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.a42r.scooterparking.domain.PhotoPrivacy
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Content of one photo tile in the photo strip: the thumbnail (or a placeholder while it loads),
 * a dim overlay for excluded photos, a status label (blur failed, AI pick or privacy), an optional
 * include/exclude badge and an ID badge.
 */
@Composable
internal fun BoxScope.RemovableThumbContent(
    file: File,
    index: Int,
    included: ((File) -> Boolean)?,
    blurFailed: Boolean,
    aiPick: (File) -> Boolean,
    privacy: PhotoPrivacy,
    idPhoto: (File) -> Boolean,
    onToggleInclude: (File, Boolean) -> Unit,
) {
    // produceState restarts and resets to null whenever file changes, and its coroutine is
    // cancelled when the tile leaves composition.
    val bitmap by
        produceState<Bitmap?>(null, file) { value = withContext(Dispatchers.IO) { thumbnailBitmap(file) } }
    // A delegated property can't be smart-cast, hence the !! after this null check.
    if (bitmap != null) {
        Image(
            bitmap = bitmap!!.asImageBitmap(),
            contentDescription = "Photo ${index + 1}",
            modifier = Modifier.fillMaxSize().clip(MaterialTheme.shapes.small),
            contentScale = ContentScale.Crop,
        )
    } else {
        // Same shape and clip as the image, so the tile keeps its size and outline while loading.
        Box(
            Modifier.fillMaxSize()
                .clip(MaterialTheme.shapes.small)
                .background(MaterialTheme.colorScheme.surfaceVariant)
        )
    }
    // Null when the caller doesn't offer include/exclude; excluded photos are dimmed.
    val isIncluded = included?.invoke(file)
    // Compared with false so that both null (no include/exclude offered) and true skip the
    // overlay.
    if (isIncluded == false) {
        // matchParentSize fills the tile without changing how the Box is measured; alpha 0x99 is
        // 153 of 255, about 60% black.
        Box(
            Modifier.matchParentSize()
                .clip(MaterialTheme.shapes.small)
                .background(Color(0x99000000))
        )
    }
    // Only one status label at a time: blur failure first, then AI pick, then privacy.
    when {
        blurFailed ->
            Text(
                "Couldn't blur",
                modifier =
                    Modifier.align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.error)
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                color = MaterialTheme.colorScheme.onError,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        // Only asked when blurFailed is false, so a photo that failed to blur never shows the AI
        // pick label.
        aiPick(file) ->
            Text(
                "★ AI pick",
                modifier =
                    Modifier.align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .background(Color(0xCC000000))
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                color = Color.White,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        else -> PrivacyThumbLabel(privacy)
    }
    // Only when the caller opted in (`included` non-null).
    if (isIncluded != null) {
        // The lambda captures isIncluded from this composition: an included photo reports (file,
        // false), an excluded one (file, true).
        IncludeBadge(
            included = isIncluded,
            label = "photo ${index + 1}",
            onToggle = { onToggleInclude(file, !isIncluded) },
        )
    }
    // ID badge at the top center of the tile.
    if (idPhoto(file)) {
        // Keyed on index, so the semantics object is rebuilt only when the tile's position
        // changes.
        val semantics = remember(index) { IdBadgeDescription(index) }
        // mergeDescendants = false gives the badge its own semantics node rather than merging its
        // children into it.
        Text(
            "📍 ID",
            modifier =
                Modifier.align(Alignment.TopCenter)
                    .padding(top = 4.dp)
                    .background(Color(0xCC000000), MaterialTheme.shapes.extraSmall)
                    .padding(horizontal = 4.dp, vertical = 1.dp)
                    .semantics(mergeDescendants = false, properties = semantics),
            color = Color.White,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
