package com.example.tiviplex

/**
 * Calcola i programmi Now/Next per tutti i canali del drawer.
 *
 * Restituisce [HashMap] indicizzata per id canale.
 */
suspend fun drawerNowNext(
    drawerChannels: List<TvChannel>,
    effEpg: Map<String, List<EpgProgram>>,
): HashMap<String, Pair<EpgProgram?, EpgProgram?>> {
    val map = HashMap<String, Pair<EpgProgram?, EpgProgram?>>(drawerChannels.size)
    // With no EPG, every channel is left out of the map, not mapped to a null pair.
    if (effEpg.isEmpty()) return map
    for (ch in drawerChannels) map[ch.id] = findNowAndNextProgram(effEpg, ch)
    return map
}
