/*
 * Turns a per-model key function into an index-based key lookup over the given model list.
 */
package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.OModel

class KeyAt(
    private val key: (OModel) -> Any,
    private val items: List<OModel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
