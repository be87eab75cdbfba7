package com.a42r.scooterparking.ui

import java.io.File

/** Send copies of the prepared photos. */
internal fun ReportViewModel.copiesForGmail(dirId: String, prep: ReportViewModel.PreparedPhotos): List<File> =
    app.photoStore.makeSendCopies(dirId, prep.files)
