package com.a42r.scooterparking.ui

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import com.a42r.scooterparking.domain.Fix
import java.io.File

// CameraX capture callback: on save, add the photo to the report with its location stamp, or surface the
// camera error.
internal class PhotoSaveCallback(
    private val vm: ReportViewModel,
    private val file: File,
    private val stamp: Fix?,
) : ImageCapture.OnImageSavedCallback {
    /**
     * Only runs once CameraX has written the file, so the report never references a missing photo.
     */
    override fun onImageSaved(output: ImageCapture.OutputFileResults) { vm.addPhoto(file, stamp) }
    /**
     * The error is transient, so a failed shot leaves the report unchanged.
     */
    override fun onError(exc: ImageCaptureException) { vm.setTransientError("Camera error: ${exc.message}") }
}
