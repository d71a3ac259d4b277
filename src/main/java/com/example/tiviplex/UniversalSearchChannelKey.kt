/*
 * Returns key of the TvChannel at the given index; an index outside items throws.
 */
package com.example.tiviplex

class UniversalSearchChannelKey(
    private val key: (TvChannel) -> Any,
    private val items: List<TvChannel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
