/*
 * Binds one channel to the favorite toggle; each run passes that channel to onToggleFavorite.
 */
package com.example.tiviplex

internal class ToggleFavoriteAction(
    private val onToggleFavorite: (TvChannel) -> Unit,
    private val channel: TvChannel
) : Function0<Unit> {
    override fun invoke() {
        onToggleFavorite(channel)
    }
}
