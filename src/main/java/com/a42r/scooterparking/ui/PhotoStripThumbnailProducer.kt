/*
 * Loads a thumbnail for one file away from the main thread and publishes the result into the
 * produce-state scope.
 */
package com.a42r.scooterparking.ui

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import com.a42r.scooterparking.domain.App
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PhotoStripThumbnailProducer(
    private val f: File,
) : suspend (ProduceStateScope<Bitmap?>) -> Unit {
    override suspend fun invoke(scope: ProduceStateScope<Bitmap?>) {
        // withContext suspends until the IO work finishes, then the result, which may be null, is
        // assigned as the new state value.
        scope.value = withContext(Dispatchers.IO) {
            App.get().photoStore.thumbnail(f, 256)
        }
    }
}
