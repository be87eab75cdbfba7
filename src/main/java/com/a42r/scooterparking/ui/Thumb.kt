package com.a42r.scooterparking.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import java.io.File

/**
 * A small cropped thumbnail of [file], or a plain placeholder of the same size while it loads (or
 * when it can't be read). Its description comes from the tile around it.
 */
@Composable
fun Thumb(file: File, modifier: Modifier = Modifier) {
    // Remembered per file, so a new file starts a fresh load.
    val producer = remember(file) { ThumbProducer(file) }
    // Starts as null, which shows the placeholder, and restarts whenever file changes.
    val bitmap by produceState<Bitmap?>(null, file, producer = producer)
    val b = bitmap
    if (b != null) {
        // Crop fills whatever size the modifier gives, cutting off the overflow.
        Image(b.asImageBitmap(), null, modifier, contentScale = ContentScale.Crop)
    } else {
        Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant))
    }
}
