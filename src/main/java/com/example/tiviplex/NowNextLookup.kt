/*
 * Builds a lookup from channel id to that channel's current and next programme, taken from the EPG
 * map.
 */
package com.example.tiviplex

fun nowNextLookup(
    channels: List<TvChannel>,
    epgMap: Map<String, List<EpgProgram>>
): HashMap<String, Pair<EpgProgram?, EpgProgram?>> {
    val map = HashMap<String, Pair<EpgProgram?, EpgProgram?>>(channels.size)
    // With no EPG data, it returns an empty map without visiting any channel.
    if (epgMap.isEmpty()) {
        return map
    }
    for (channel in channels) {
        // If two channels share an id, the later channel's pair overwrites the earlier one.
        map[channel.id] = findNowAndNextProgram(epgMap, channel)
    }
    return map
}
