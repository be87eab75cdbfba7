package com.a42r.scooterparking.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.unit.dp
import com.a42r.scooterparking.domain.PhotoPrivacy
import com.a42r.scooterparking.domain.PhotoVerdict
import java.io.File

/**
 * One captured photo: its thumbnail, the shot check's word on it when it is not usable, and a
 * mark while its faces or plates still need a decision. A tap opens it; the X asks, then removes.
 */
@Composable
fun CaptureThumb(
    file: File,
    index: Int,
    verdict: PhotoVerdict?,
    privacy: PhotoPrivacy?,
    confirm: InlineConfirmController,
    onOpen: () -> Unit,
    onRemove: () -> Unit,
) {
    RemovableThumb(
        key = file.absolutePath,
        what = "photo ${index + 1}",
        controller = confirm,
        onRemove = onRemove,
        thumbModifier = Modifier.size(88.dp).clip(MaterialTheme.shapes.small)
            .clickable(onClickLabel = "Open photo ${index + 1}", onClick = onOpen),
    ) {
        // Null until the thumbnail is decoded; a new file starts over.
        val bitmap by produceState<Bitmap?>(null, file, remember(file) { PhotoStripThumbnailProducer(file) })
        val shown = bitmap
        if (shown != null) {
            Image(
                shown.asImageBitmap(),
                contentDescription = "Photo ${index + 1}",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant))
        }
        if (privacy?.needsDecision == true) {
            Text(
                "Review",
                modifier = Modifier.align(Alignment.TopStart).background(Color(0xCC000000))
                    .padding(horizontal = 4.dp, vertical = 1.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Only an unusable shot is marked; a usable one needs no word.
        if (verdict != null && !verdict.usable) {
            Text(
                "⚠ " + verdict.issue.ifBlank { "Retake" },
                modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .background(MaterialTheme.colorScheme.error).padding(horizontal = 4.dp, vertical = 1.dp),
                color = MaterialTheme.colorScheme.onError,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
