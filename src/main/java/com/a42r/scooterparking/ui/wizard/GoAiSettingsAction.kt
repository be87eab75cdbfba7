/*
 * Wraps the view model's AI-settings navigation as a plain no-argument callback.
 */
package com.a42r.scooterparking.ui.wizard

import com.a42r.scooterparking.ui.ReportViewModel

/** Opens the AI settings. */
internal class GoAiSettingsAction(private val vm: ReportViewModel) : () -> Unit {
  override fun invoke() = vm.goAiSettings()
}
