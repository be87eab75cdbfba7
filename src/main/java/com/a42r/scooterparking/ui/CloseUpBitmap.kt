package com.a42r.scooterparking.ui

import android.graphics.Bitmap

import com.a42r.scooterparking.domain.App
import com.a42r.scooterparking.domain.NormBox

import java.io.File

// The close-up for fixing the ID: the region inside the given box when there is one, otherwise a
// full thumbnail so the user can still drag a box.
internal suspend fun loadCloseUpBitmap(
    detectedId: NormBox?,
    file: File,
): Bitmap? = if (detectedId != null) {
    // Only the boxed region is cut out, at 900, so the ID fills the close-up instead of being lost
    // in the whole frame.
    App.get().photoStore.region(file, detectedId, 900)
} else {
    // With no box, the smaller 640 thumbnail shows the whole photo. Either call may yield null,
    // which the canvas shows as a spinner.
    App.get().photoStore.thumbnail(file, 640)
}
