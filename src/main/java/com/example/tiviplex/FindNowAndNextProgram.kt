package com.example.tiviplex

/**
 * The programme running now on [channel] and the one after it, looked up with [epgProgramsFor].
 * Either is null when the guide has no such entry; a channel without guide data gives two nulls.
 */
fun findNowAndNextProgram(
    epgMap: Map<String, List<EpgProgram>>,
    channel: TvChannel,
    now: Long = System.currentTimeMillis(),
): Pair<EpgProgram?, EpgProgram?> {
    val programs = epgProgramsFor(epgMap, channel) ?: return null to null
    val current = programs.firstOrNull { it.startMillis <= now && now < it.endMillis }
    // The next one starts when the current one ends, or after now when nothing runs.
    val from = current?.endMillis ?: now
    val next = programs.filter { it.startMillis >= from && it !== current }.minByOrNull { it.startMillis }
    return current to next
}
