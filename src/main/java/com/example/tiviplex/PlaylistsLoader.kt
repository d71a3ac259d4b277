package com.example.tiviplex

import kotlinx.coroutines.CoroutineScope

/**
 * Loads the stored playlists from [AppStorage].
 */
internal class PlaylistsLoader(private val storage: AppStorage) {
    /**
     * Suspends until storage returns the playlists; no dispatcher switch happens here.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<PlaylistAccount> =
        storage.loadPlaylists()
}
