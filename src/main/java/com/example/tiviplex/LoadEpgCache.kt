/*
 * Returns the stored EPG cache: program lists keyed by string.
 */
package com.example.tiviplex

suspend fun loadEpgCache(storage: AppStorage): Map<String, List<EpgProgram>> = storage.loadEpgCache()
