package com.a42r.scooterparking.ui

/** Prepare the photos for a Gmail send. */
internal fun ReportViewModel.preparedForGmail(st: ReportViewModel.UiState): ReportViewModel.PreparedPhotos =
    preparePhotos(st)
