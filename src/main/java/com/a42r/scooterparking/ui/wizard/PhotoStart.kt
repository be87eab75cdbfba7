package com.a42r.scooterparking.ui.wizard

/** How the photos step starts. */
enum class PhotoStart {
  /**
   * CHOOSE shows both options; NONE opens nothing automatically.
   */
  CHOOSE,
  OPEN_CAMERA,
  OPEN_GALLERY,
  NONE,
}
