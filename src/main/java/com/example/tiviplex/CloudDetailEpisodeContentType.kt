/*
 * Maps a list index to its episode's content type by applying the given function to items[index].
 */
package com.example.tiviplex

internal class CloudDetailEpisodeContentType(
    private val contentType: (SeriesEpisode) -> Any?,
    private val items: List<SeriesEpisode>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
