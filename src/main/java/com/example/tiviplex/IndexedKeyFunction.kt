/*
 * Adapts a key function of index and item to an index-only lookup.
 */
package com.example.tiviplex

class IndexedKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
