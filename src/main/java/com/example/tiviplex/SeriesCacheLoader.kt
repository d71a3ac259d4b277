package com.example.tiviplex

import kotlinx.coroutines.CoroutineScope

/**
 * Loads the cached series from [AppStorage].
 */
internal class SeriesCacheLoader(private val storage: AppStorage) {
    /**
     * Suspends until storage returns the series cache; no dispatcher switch happens here.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<VodItem> =
        storage.loadSeriesCache()
}
