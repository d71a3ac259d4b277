/*
 * Saves the current live channel, movie and series lists from Compose state together through
 * saveAllCaches.
 */
package com.example.tiviplex

import androidx.compose.runtime.MutableState

internal fun saveCaches(
    storage: AppStorage,
    liveChannels: MutableState<List<TvChannel>>,
    vodMovies: MutableState<List<VodItem>>,
    vodSeries: MutableState<List<VodItem>>
) {
    storage.saveAllCaches(liveChannels.value, vodMovies.value, vodSeries.value)
}
