package com.a42r.scooterparking.ui

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import com.a42r.scooterparking.domain.App
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads a small bitmap off the main thread for the photo strip.
internal class ThumbProducer(private val file: File) : suspend (ProduceStateScope<Bitmap?>) -> Unit {
    override suspend fun invoke(scope: ProduceStateScope<Bitmap?>) {
        // Decoding runs on the IO dispatcher; the state stays null until the 192-sized thumbnail
        // is ready.
        scope.value = withContext(Dispatchers.IO) { App.get().photoStore.thumbnail(file, 192) }
    }
}
