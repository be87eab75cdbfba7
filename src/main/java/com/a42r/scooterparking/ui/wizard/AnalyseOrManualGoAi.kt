/*
 * Callback that sets the shared whyState flag to false first, and then calls goAiSettings on the
 * view model.
 */
package com.a42r.scooterparking.ui.wizard

import androidx.compose.runtime.MutableState
import com.a42r.scooterparking.ui.ReportViewModel

internal class AnalyseOrManualGoAi(
    private val vm: ReportViewModel,
    private val whyState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        whyState.value = false
        vm.goAiSettings()
    }
}
