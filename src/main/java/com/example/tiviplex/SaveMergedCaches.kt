/*
 * Saves the merged live, movie and series lists, then the EPG map, through two sequential storage
 * calls.
 */
package com.example.tiviplex

internal suspend fun saveMergedCaches(
    storage: AppStorage,
    live: List<TvChannel>,
    movies: List<VodItem>,
    series: List<VodItem>,
    epgAll: HashMap<String, List<EpgProgram>>
) {
    storage.saveAllCaches(live, movies, series)
    storage.saveEpgCache(epgAll)
}
