/*
 * Runs analysis again on the given photo files, using the UI state's fix and place and the AI
 * model stored in secure prefs.
 */
package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.Analysis
import java.io.File

class ReportViewModelReanalyzeFetched(
    private val model: ReportViewModel,
    private val photosAt: List<File>,
    private val state: ReportViewModel.UiState
) {
    suspend operator fun invoke(): Analysis {
        val analyzer = model.app.analyzer()
        val fix = state.fix
        val place = state.place
        val aiModel = model.app.securePrefs.aiModel
        // The returned Analysis comes straight from the view model's analyzeSafely.
        return model.analyzeSafely(analyzer, photosAt, fix, place, aiModel)
    }
}
