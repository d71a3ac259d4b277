package com.example.tiviplex

/**
 * Suspend wrapper; persistence happens entirely in AppStorage.saveEpgCache.
 */
suspend fun saveEpgCache(storage: AppStorage, freshEpg: Map<String, List<EpgProgram>>) = storage.saveEpgCache(freshEpg)
