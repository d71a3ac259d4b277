package com.example.tiviplex

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Merge-All: alle Playlists zusammenführen (M3U + optional XMLTV je Playlist),
 * Dubletten pro Kanalname entfernen (erste Playlist hat Vorrang).
 */
internal suspend fun loadMergedPlaylists(
    context: Context,
    storage: AppStorage,
    loadingModalTitle: MutableState<String>,
    loadingModalDoneText: MutableState<String?>,
    playlistAccounts: MutableState<List<PlaylistAccount>>,
    activePlaylistId: MutableState<String>,
    liveChannels: MutableState<List<TvChannel>>,
    vodMovies: MutableState<List<VodItem>>,
    vodSeries: MutableState<List<VodItem>>,
    epgMap: MutableState<Map<String, List<EpgProgram>>>,
    activeChannel: MutableState<TvChannel>,
    liveLayout: MutableState<LiveLayout>,
    activeStreamUrl: MutableState<String>,
    playTriggerCounter: MutableIntState
) {
    loadingModalTitle.value = "Lade alle Playlists..."
    loadingModalDoneText.value = null
    try {
        val mergedChannels = mutableListOf<TvChannel>()
        val seenChannelKeys = HashSet<String>()
        var mergedMovies: List<VodItem> = emptyList()
        var mergedSeries: List<VodItem> = emptyList()
        val mergedEpg = HashMap<String, List<EpgProgram>>()
        val allAccounts = playlistAccounts.value
        // Ohne aktive Playlist gilt die erste als aktiv
        val active = activePlaylistId.value.ifBlank { allAccounts.firstOrNull()?.id ?: "" }
        // Aktive Playlist zuerst laden
        val accounts = allAccounts.sortedWith(PrimaryFirstComparator(active))
        // Kanal-Obergrenze abh. vom Heap (kleine Geraete weniger, große Geraete mehr)
        val channelCap = if (Runtime.getRuntime().maxMemory() < 200L * 1024 * 1024) 25000 else 60000
        var succeeded = 0
        var capSkipped = ""
        var unreachable = ""
        accounts.forEachIndexed { index, account ->
            // Playlists ueberspringen, sobald die Obergrenze erreicht ist
            if (mergedChannels.size >= channelCap) {
                capSkipped += (if (capSkipped.isEmpty()) "" else ", ") + account.name
                return@forEachIndexed
            }
            loadingModalTitle.value = "Lade '${account.name}' (${index + 1}/${accounts.size})..."
            // Einzelne Playlist darf Gesamtlauf nicht abbrechen -> pro Quelle schützen
            val result = try {
                MediaRepository.parseFullM3u(account.m3uUrl)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                unreachable += (if (unreachable.isEmpty()) "" else ", ") + account.name
                return@forEachIndexed
            }
            // A playlist counts as loaded once its M3U parses, even if its snapshot or EPG step
            // fails below and it is also listed as unreachable.
            succeeded += 1
            try {
            // Playlist-Daten in den Failover-Snapshot spiegeln
            Failover.saveSnapshot(context, account.id, account.name, result.liveChannels)
            // Dedup: derselbe Sender aus mehreren Playlists wird genau einmal eingetragen (erste Playlist hat Vorrang). Schlüssel aus dem Kanalnamen.
            val accountKeys = HashSet<String>()
            result.liveChannels.forEach { channel ->
                val key = Failover.keyOf(channel.name)
                // Blank keys are never deduplicated.
                if (key.isNotEmpty() && key in seenChannelKeys) return@forEach
                // The account prefix keeps channel ids unique across playlists. Joined with ':', which the
                // caches keep as it is, so favourites and the last channel find the id after a restart.
                mergedChannels.add(channel.copy(id = "${account.id}:${channel.id}"))
                if (key.isNotEmpty()) accountKeys.add(key)
            }
            // Keys are published only after the whole playlist, so duplicates inside one playlist
            // are kept and only later playlists are filtered.
            seenChannelKeys.addAll(accountKeys)
            // VOD/Serien nur aus der aktiven Playlist
            if (account.id == active) {
                // If the active playlist fails to parse, movies and series stay empty.
                mergedMovies = result.vodMovies
                mergedSeries = result.vodSeries
            }
            val epgUrl = account.epgUrl.ifBlank { result.detectedEpgUrl }
            if (epgUrl.isNotBlank()) {
                loadingModalTitle.value = "Lade EPG von '${account.name}'..."
                val playlistEpg = loadXmltvEpg(epgUrl, result.liveChannels)
                playlistEpg.forEach { (key, value) ->
                    if (!mergedEpg.containsKey(key)) mergedEpg[key] = value
                }
            }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Snapshot/EPG einer Quelle gescheitert -> Quelle als nicht erreichbar melden, kein Totalabbruch.
                unreachable += (if (unreachable.isEmpty()) "" else ", ") + account.name
            }
        }
        // With no channels merged, the previous lists, EPG and channel stay untouched.
        if (mergedChannels.isNotEmpty()) {
            liveChannels.value = mergedChannels
            vodMovies.value = mergedMovies
            vodSeries.value = mergedSeries
            epgMap.value = mergedEpg
            withContext(Dispatchers.IO) {
                // Merged-Caches speichern
                saveMergedCaches(storage, mergedChannels, mergedMovies, mergedSeries, mergedEpg)
            }
            // Failover-Zustand aus allen Playlists neu aufbauen
            Failover.rebuild(context, allAccounts)
            // Startsender: liegt der aktive Sender nicht im Merge -> ersten sichtbaren Sender starten
            val channelsNow = liveChannels.value
            if (channelsNow.none { it.id == activeChannel.value.id }) {
                // If the layout hides every channel, the first merged channel is used.
                val first = visibleLiveChannels(mergedChannels, liveLayout.value).firstOrNull() ?: mergedChannels.first()
                activeChannel.value = first
                storage.setLastChannelId(first.id)
                activeStreamUrl.value = first.streamUrl
                // Bumping the counter restarts playback even when the stream URL is unchanged.
                playTriggerCounter.intValue++
            }
        }
        val unreachableHint = if (unreachable.isEmpty()) "" else ". Nicht erreichbar: $unreachable"
        val capHint = if (capSkipped.isEmpty()) "" else ". Speichergrenze erreicht, nicht zusammengeführt: $capSkipped"
        loadingModalDoneText.value = "$succeeded von ${accounts.size} Playlists geladen: ${mergedChannels.size} Sender$unreachableHint$capHint"
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        loadingModalDoneText.value = "Fehler: ${e.message ?: "Playlists prüfen"}"
    }
}
