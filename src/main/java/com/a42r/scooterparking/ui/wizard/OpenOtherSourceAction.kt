package com.a42r.scooterparking.ui.wizard

/** Opens the source other than the remembered one. */
internal class OpenOtherSourceAction(
    private val onOpen: (PhotoSource) -> Unit,
    private val remembered: PhotoSource,
) : () -> Unit {
  /**
   * With only two sources, the other of CAMERA is always GALLERY and vice versa.
   */
  override fun invoke() {
    onOpen(remembered.other)
  }
}
