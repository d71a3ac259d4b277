package com.example.tiviplex

/**
 * Computes the lazy-list key of an item from its index and value.
 */
class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    /**
     * The index must lie within items; the key function gets both index and value.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
