package com.a42r.scooterparking.ui

import java.io.File

/** Deletes the photo file, ignoring failures. */
class ReportViewModelRemovePhoto(private val file: File) {
    suspend operator fun invoke() {
        // A failed or missing delete is ignored.
        runCatching { file.delete() }
    }
}
