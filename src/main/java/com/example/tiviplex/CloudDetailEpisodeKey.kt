/*
 * Maps an index to the key the given function returns for items[index].
 */
package com.example.tiviplex

internal class CloudDetailEpisodeKey(
    private val key: (SeriesEpisode) -> Any,
    private val items: List<SeriesEpisode>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
