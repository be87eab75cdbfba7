/*
 * Maps a photo view to its short name in lower case.
 */
package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.PhotoView

internal object ShortLabel : (PhotoView) -> CharSequence {
    override operator fun invoke(view: PhotoView): CharSequence = view.short().lowercase()
}
