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

/**
 * Adds [account] or replaces the one with its id, stores the list and makes it the active
 * playlist. Run before [AccountActivationJob], which reads the list back from storage.
 */
internal fun savePlaylistAccount(
    storage: AppStorage,
    playlistAccounts: androidx.compose.runtime.MutableState<List<PlaylistAccount>>,
    activePlaylistId: androidx.compose.runtime.MutableState<String>,
    account: PlaylistAccount,
) {
    val list = playlistAccounts.value
    val updated = if (list.any { it.id == account.id }) list.map { if (it.id == account.id) account else it } else list + account
    playlistAccounts.value = updated
    storage.savePlaylists(updated)
    activePlaylistId.value = account.id
    storage.setActivePlaylistId(account.id)
}
