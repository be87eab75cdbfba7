/*
 * Wraps ReportViewModel.runIdPass as a suspend step on an Analysis, bound to a fixed photo list.
 */
package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.Analysis
import java.io.File

internal class StartIdPassAnalysis(private val model: ReportViewModel, private val photos: List<File>) :
    suspend (Analysis) -> Analysis {
    override suspend fun invoke(analysis: Analysis): Analysis = model.runIdPass(photos, analysis)
}
