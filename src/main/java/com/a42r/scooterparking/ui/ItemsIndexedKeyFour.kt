package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.RedactBox

/** Resolves the list key of the item at [index]. */
private class ItemsIndexedKeyFour(
    private val key: (Int, RedactBox) -> Any,
    private val items:List<RedactBox>
) : (Int) -> Any {
    /**
     * The key comes from both the position and the box at that position.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
