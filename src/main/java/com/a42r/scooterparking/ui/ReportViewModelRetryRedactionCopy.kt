package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.PhotoPrivacy
import java.io.File

/** Makes a redacted copy of [file] using [privacy], or returns null on failure. */
class ReportViewModelRetryRedactionCopy(
    private val model: ReportViewModel,
    private val file: File,
    private val privacy: PhotoPrivacy,
) {
    /**
     * Any exception from the copy becomes null, so callers only have to check for a missing file.
     */
    suspend operator fun invoke(): File? = runCatching {
        model.app.photoStore.makeRedactedCopy(file, privacy)
    }.getOrNull()
}
