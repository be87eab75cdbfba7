/*
 * Turns a per-model content-type function into an index-based lookup over a fixed model list; an
 * index outside that list throws.
 */
package com.a42r.scooterparking.ui

import com.a42r.scooterparking.domain.OModel

class ContentTypeAt(
    private val contentType: (OModel) -> Any?,
    private val items: List<OModel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
