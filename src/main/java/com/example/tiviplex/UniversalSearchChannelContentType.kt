/*
 * Returns contentType of the TvChannel at the given index; an index outside items makes List.get
 * throw.
 */
package com.example.tiviplex

class UniversalSearchChannelContentType(
    private val contentType: (TvChannel) -> Any?,
    private val items: List<TvChannel>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
