package com.a42r.scooterparking.ui

import java.io.File

// Gives LazyListScope.items(key = ...) the key of the item at an index.
class ItemKeyAt(
    private val key: (File) -> Any,
    private val photos: List<File>,
) : (Int) -> Any {
    /**
     * Throws if the index is outside the photos list; the list must be the same one the items are
     * built from.
     */
    override fun invoke(i: Int): Any = key(photos[i])
}
