package com.example.tiviplex

import kotlinx.coroutines.CoroutineScope

/**
 * Loads the cached live channels from [AppStorage].
 */
internal class LiveCacheLoader(private val storage: AppStorage) {
    /**
     * Suspends until storage returns the live cache; no dispatcher switch happens here.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<TvChannel> =
        storage.loadLiveCache()
}
