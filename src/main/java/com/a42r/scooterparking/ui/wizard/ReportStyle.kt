package com.a42r.scooterparking.ui.wizard

/** How the user fills in a report. */
object ReportStyle {
  /**
   * These strings are persisted, so renaming either breaks stored settings.
   */
  const val WIZARD = "wizard"
  const val FORM = "form"

  /** The style stored for a settings toggle. */
  fun stored(wizard: Boolean): String = if (wizard) WIZARD else FORM

  /** Every stored style uses the wizard. */
  @Suppress("UNUSED_PARAMETER")
  fun isWizard(stored: String?): Boolean = true
}
