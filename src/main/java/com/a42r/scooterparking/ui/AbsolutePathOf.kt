package com.a42r.scooterparking.ui

import java.io.File

// Keys each photo-strip item by its absolute path.
internal object AbsolutePathOf : (File) -> String {
    /**
     * The absolute path keeps keys stable and unique while the list is reordered, where an index
     * would not.
     */
    override fun invoke(f: File) = f.absolutePath
}
