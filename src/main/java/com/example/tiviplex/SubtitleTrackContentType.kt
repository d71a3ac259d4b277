/*
 * Gives every subtitle track row a null content type, after indexing items.
 */
package com.example.tiviplex

internal class SubtitleTrackContentType(
    private val items: List<TrackOption>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
