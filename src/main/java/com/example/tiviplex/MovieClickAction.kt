/*
 * Click callback bound to one movie: it logs the title, then passes the movie to the selection
 * handler.
 */
package com.example.tiviplex

class MovieClickAction(
    private val movie: CloudMovie,
    private val onSelectCloudItem: (CloudMovie) -> Unit,
) : () -> Unit {
    override fun invoke() {
        DebugLog.add("Klick Titel: ${movie.title}")
        onSelectCloudItem(movie)
    }
}
