package com.a42r.scooterparking.ui.wizard

import androidx.compose.runtime.MutableState
import com.a42r.scooterparking.ui.ReportViewModel
import java.io.File

/** Reviews the first shot that needs a privacy decision, or none. */
internal class ReviewNextPhotoAction(
    private val photos: List<File>,
    private val state: ReportViewModel.UiState,
    private val reviewing: MutableState<File?>,
) : () -> Unit {
  /**
   * Sets null when no photo needs a decision, which ends the review.
   */
  override fun invoke() {
    // Photos without a privacy entry count as not needing a decision; list order decides which
    // comes first.
    reviewing.value =
        photos.firstOrNull { f -> state.privacy[f.absolutePath]?.needsDecision == true }
  }
}
