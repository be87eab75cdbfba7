package com.a42r.scooterparking.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** One photo-strip item: the captured thumbnail with its shot-check verdict and privacy state; tap opens it, X removes it. */
@Composable
internal fun LazyItemScope.CaptureItem(
    tools: PhotoToolsState,
    state: State<ReportViewModel.UiState>,
    vm: ReportViewModel,
    i: Int,
) {
    // Reads the current state on each recomposition; i must be a valid index into photoFiles or
    // this throws.
    val f = state.value.photoFiles[i]
    // Verdicts match by their own index field, not list position; null when no check has run.
    val verdict = state.value.shotCheck?.photos?.firstOrNull { it.index == i }
    val privacy = state.value.privacy[f.absolutePath]
    CaptureThumb(f, i, verdict, privacy, tools.confirm, { tools.open(f) }, { vm.removePhoto(f) })
}
