/*
 * Wraps the view model's draftOf as a function from detected devices to device drafts.
 */
package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.DetectedDevice
import com.a42r.scooterparking.domain.DeviceDraft

internal class MergeAnalysisExtrasMapper(
    private val viewModel: ReportViewModel,
) : (DetectedDevice) -> DeviceDraft {
    override fun invoke(device: DetectedDevice): DeviceDraft =
        viewModel.draftOf(device)
}
