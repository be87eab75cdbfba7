package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.RedactBox

/** Resolves the list key of the item at [index]. */
private class ItemsIndexedKeyOne(
    private val key: (Int, RedactBox) -> Any,
    private val items:List<RedactBox>
) : (Int) -> Any {
    /**
     * Throws if index falls outside items, so items must be the list the indices were produced
     * from.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
