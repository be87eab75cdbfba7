package com.a42r.scooterparking.ui

// Default content type for the strip's items: none.
object NullItemKey : (Any?) -> Any? {
    /**
     * Always null, so every item shares one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
