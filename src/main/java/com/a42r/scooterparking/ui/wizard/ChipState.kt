package com.a42r.scooterparking.ui.wizard

/** A chip's state: a visible mark and its spoken form. */
enum class ChipState(val mark: String, val spoken: String) {
  /**
   * Marks are symbols only, so the spoken form carries meaning for screen readers.
   */
  OK("✓", "OK"),
  CHECK("⚠", "please check"),
  MISSING("✗", "missing"),
}
