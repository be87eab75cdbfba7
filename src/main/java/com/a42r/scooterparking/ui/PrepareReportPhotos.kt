package com.a42r.scooterparking.ui

/** Prepares the photos of [uiState] for sending. */
internal suspend fun prepareReportPhotos(
    model: ReportViewModel,
    uiState: ReportViewModel.UiState,
): ReportViewModel.PreparedPhotos =
    model.preparePhotos(uiState)
