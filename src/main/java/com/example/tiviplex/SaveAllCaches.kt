/*
 * Passes live channels, movies and series to storage to save together.
 */
package com.example.tiviplex

suspend fun saveAllCaches(
    storage: AppStorage,
    live: List<TvChannel>,
    updatedMovies: List<VodItem>,
    updatedSeries: List<VodItem>,
) = storage.saveAllCaches(live, updatedMovies, updatedSeries)
