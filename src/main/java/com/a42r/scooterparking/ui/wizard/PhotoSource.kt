package com.a42r.scooterparking.ui.wizard

/** Where photos are added from. */
enum class PhotoSource(
  /** The value stored for this source; not localised. */
  val stored: String,
) {
  /**
   * These stored strings are persisted; renaming one loses the remembered source.
   */
  CAMERA("camera"),
  GALLERY("gallery");

  /** The other source. */
  val other: PhotoSource get() = if (this == CAMERA) GALLERY else CAMERA

  companion object {
    /**
     * Returns null for a null or unknown stored value, so callers must handle no remembered
     * source.
     */
    fun fromStored(v: String?): PhotoSource? = entries.find { it.stored == v }
  }
}
