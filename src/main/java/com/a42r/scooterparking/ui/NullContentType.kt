package com.a42r.scooterparking.ui

// Every list item shares the same (null) content type.
object NullContentType : ((Any?) -> Nothing?) {
    override fun invoke(item: Any?): Nothing? = null
}
