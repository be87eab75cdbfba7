package com.a42r.scooterparking.ui.wizard

/** The actions on the summary screen. */
enum class SummaryAction {
  /**
   * Order is declaration order; code using ordinal depends on it.
   */
  SUBMIT,
  ADJUST,
  CHECK_DETAILS,
  SAVE_DRAFT,
}
