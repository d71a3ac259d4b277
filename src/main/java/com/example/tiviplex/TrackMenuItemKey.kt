package com.example.tiviplex

/**
 * List key built from index and item; passes the index and its item to key, and an index outside
 * items throws.
 */
class TrackMenuItemKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(it: Int) = key(it, items[it])
}
