package com.a42r.scooterparking.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.a42r.scooterparking.domain.NormBox
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The vehicle ID as the photo shows it: the [box] cut out of [file], or the whole photo without a
 * box. Tapping it ([onClick]) opens the ID fix; [description] is what screen readers say.
 */
@Composable
fun IdCloseUp(file: File, box: NormBox?, modifier: Modifier, description: String, onClick: () -> Unit) {
    val bitmap by produceState<Bitmap?>(null, file, box) {
        value = withContext(Dispatchers.IO) { loadCloseUpBitmap(box, file) }
    }
    Box(
        modifier
            .clip(MaterialTheme.shapes.medium)
            .background(Color.Black)
            .clickable(onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        bitmap?.let {
            Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        } ?: CircularProgressIndicator(color = Color.White)
    }
}
