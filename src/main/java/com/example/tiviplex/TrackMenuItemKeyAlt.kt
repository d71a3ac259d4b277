/*
 * Passes the index and its item to key, whose result may be null.
 */
package com.example.tiviplex

class TrackMenuItemKeyAlt(private val key: (Int, Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(it: Int) = key(it, items[it])
}
