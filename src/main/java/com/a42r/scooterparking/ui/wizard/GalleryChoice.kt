/*
 * Offers the gallery as a photo source through one large choice with an icon, a title and a
 * description.
 */
package com.a42r.scooterparking.ui.wizard

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.runtime.Composable

@Composable
internal fun GalleryChoice(onOpen: (PhotoSource) -> Unit) =
    BigChoice(
        icon = Icons.Filled.PhotoLibrary,
        title = "Choose from gallery",
        description = "Photos you already took — their time and place are used",
    ) {
      // Only hands back GALLERY; opening it is left to the caller.
      onOpen(PhotoSource.GALLERY)
    }
