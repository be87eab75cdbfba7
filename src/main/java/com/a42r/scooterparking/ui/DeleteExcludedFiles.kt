package com.a42r.scooterparking.ui

/** Best-effort delete of the files excluded from the send; failures are ignored. */
internal fun deleteExcludedFiles(prep: ReportViewModel.PreparedPhotos) {
    // runCatching keeps one failed delete from stopping the rest.
    prep.excluded.forEach { runCatching { it.delete() } }
}
