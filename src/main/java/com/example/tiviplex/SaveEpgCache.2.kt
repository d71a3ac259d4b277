package com.example.tiviplex

internal fun saveEpgCache(storage: AppStorage, freshEpg: Map<String, List<EpgProgram>>) {
    // Hands the whole EPG map to storage in one call.
    storage.saveEpgCache(freshEpg)
}
