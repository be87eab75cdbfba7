package com.a42r.scooterparking.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Animates the delegates from their starting values to the zoomed-in/out ones. */
internal class ZoomToAnimation(
  private val startScale: Float,
  private val targetScale: Float,
  private val startOffset: Offset,
  private val goalOffset: Offset,
  private val scaleDelegate: MutableFloatState,
  private val offsetDelegate: MutableState<Offset>,
) : (Float, Float) -> Unit {
  /**
   * Only value is read: 0 gives the start values and 1 the targets. For example, scale 1 to 3 at
   * value 0.5 gives 2; velocity is ignored.
   */
  override fun invoke(value: Float, velocity: Float) {
    scaleDelegate.floatValue = startScale + (targetScale - startScale) * value
    // Offset moves linearly with the same fraction, so scale and offset stay in step.
    offsetDelegate.value = startOffset + (goalOffset - startOffset) * value
  }
}
