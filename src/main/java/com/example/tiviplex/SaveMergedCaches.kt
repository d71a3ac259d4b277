package com.example.tiviplex

import kotlin.jvm.internal.Ref

internal suspend fun saveMergedCaches(
    storage: AppStorage,
    live: ArrayList<TvChannel>,
    movies: Ref.ObjectRef<List<VodItem>>,
    series: Ref.ObjectRef<List<VodItem>>,
    epgAll: HashMap<String, List<EpgProgram>>
) {
    // Channel and VOD caches are saved first, then the EPG cache.
    storage.saveAllCaches(live, movies.element, series.element)
    storage.saveEpgCache(epgAll)
}
