/*
 * Offers the camera as a photo source through one large choice with an icon, a title and a
 * description.
 */
package com.a42r.scooterparking.ui.wizard

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.runtime.Composable

@Composable
internal fun CameraChoice(onOpen: (PhotoSource) -> Unit) =
    BigChoice(
        icon = Icons.Filled.PhotoCamera,
        title = "Take photos",
        description = "Use the camera — 2 or 3 quick shots, more if the ID is hard to read",
    ) {
      // Only hands back CAMERA; opening it is left to the caller.
      onOpen(PhotoSource.CAMERA)
    }
