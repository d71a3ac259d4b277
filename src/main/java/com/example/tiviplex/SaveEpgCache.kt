/*
 * Hands the given EPG map, program lists by key, to storage.
 */
package com.example.tiviplex

internal suspend fun saveEpgCache(storage: AppStorage, freshEpg: Map<String, List<EpgProgram>>) {
    storage.saveEpgCache(freshEpg)
}
