package com.example.tiviplex

/**
 * EPG lookup for a channel (pure — no Android deps).
 *
 *  1. tvg-id match (normalized) — the normal case for well-behaved playlists;
 *  2. channel-name match for playlists whose tvg-id doesn't line up with the
 *     XMLTV feed;
 *  3. explicit name→xmltv.id [EpgAliases] as correction for the residue that
 *     has no usable tvg-id but a stable, known name.
 *
 * The tiers are tried in this order: a literal identifier match always wins
 * over a name-based one.
 */
internal fun epgProgramsFor(
    epgMap: Map<String, List<EpgProgram>>,
    channel: TvChannel,
): List<EpgProgram>? =
    epgMap[MediaRepository.normalizeKey(channel.tvgId)]
        ?: epgMap[MediaRepository.normalizeKey(channel.name)]
        ?: EpgAliases.lookup(channel.name)?.let(epgMap::get)
