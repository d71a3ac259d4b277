package com.example.tiviplex

import kotlinx.coroutines.CoroutineScope

/**
 * Loads the cached movies from [AppStorage].
 */
internal class MoviesCacheLoader(private val storage: AppStorage) {
    /**
     * Suspends until storage returns the movie cache; no dispatcher switch happens here.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<VodItem> =
        storage.loadMoviesCache()
}
