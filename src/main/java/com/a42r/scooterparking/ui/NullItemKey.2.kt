package com.a42r.scooterparking.ui

/**
 * Key function that gives null for every item.
 */
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
