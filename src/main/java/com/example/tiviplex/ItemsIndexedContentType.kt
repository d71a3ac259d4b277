package com.example.tiviplex

/**
 * Content type of the reorder list items; always `null`.
 */
class ItemsIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * This yields null for every item, yet an out-of-range index still throws.
     */
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
