/*
 * Turns each of the state's photo files into its stored metadata, in order.
 */
package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.PhotoStore

internal suspend fun ReportViewModel.aiDraftPhotoMetas(
    state: ReportViewModel.UiState,
): List<PhotoStore.PhotoMeta> = state.photoFiles.map { app.photoStore.photoMeta(it) }
