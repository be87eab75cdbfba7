package com.a42r.scooterparking.domain

/** Orders entries by their key. */
internal class EntryKeyOrder<T> : Comparator<Map.Entry<Int, T>> {
    /**
     * Compares keys only; entries with equal keys rank equal whatever their values.
     */
    override fun compare(o1: Map.Entry<Int, T>, o2: Map.Entry<Int, T>) = compareValues(o1.key, o2.key)
}
