/*
 * Activates one playlist provider by loading its M3U playlist and writing the result into shared
 * Compose state, with progress and result text in the loading modal. The steps run in a fixed
 * order: channel snapshot, reloading the account list and failover data, then the channel and VOD
 * caches, then the EPG, which is matched against the final live list, and last picking and
 * starting a channel. Any exception ends the run with an error text in the modal.
 */
package com.example.tiviplex

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AccountActivationJob(
    private val account: PlaylistAccount,
    private val context: Context,
    private val storage: AppStorage,
    private val loadingModalTitle: MutableState<String>,
    private val loadingModalDoneText: MutableState<String?>,
    private val playlistAccounts: MutableState<List<PlaylistAccount>>,
    private val liveChannels: MutableState<List<TvChannel>>,
    private val vodMovies: MutableState<List<VodItem>>,
    private val vodSeries: MutableState<List<VodItem>>,
    private val epgInput: MutableState<String>,
    private val epgMap: MutableState<Map<String, List<EpgProgram>>>,
    private val liveLayout: MutableState<LiveLayout>,
    private val activeChannel: MutableState<TvChannel>,
    private val activeStreamUrl: MutableState<String>,
    private val playTriggerCounter: MutableIntState,
) {
    suspend operator fun invoke() {
        // The first provider's activation starts the 14-day trial, whatever the load's outcome;
        // later calls change nothing.
        LicenseManager.startTrialIfNeeded()
        loadingModalTitle.value = "Lade Anbieter '${account.name}'..."
        loadingModalDoneText.value = null
        try {
            // The playlist is fetched and parsed first; if this throws, no state below has been
            // changed yet except the modal texts.
            val load = MediaRepository.parseFullM3u(account.m3uUrl)
            Failover.saveSnapshot(context, account.id, account.name, load.liveChannels)
            withContext(Dispatchers.IO) {
                // The account list is read again from storage, and failover data is rebuilt from
                // that fresh list in the same IO block.
                playlistAccounts.value = PlaylistsLoader(storage)(this)
                rebuildFailover(context, playlistAccounts)
            }
            // An empty live list keeps the previous channels, so the EPG and the chosen channel
            // below may still refer to the earlier provider.
            if (load.liveChannels.isNotEmpty()) liveChannels.value = load.liveChannels
            vodMovies.value = load.vodMovies
            vodSeries.value = load.vodSeries
            withContext(Dispatchers.IO) { saveCaches(storage, liveChannels, vodMovies, vodSeries) }

            // A blank or missing account EPG URL falls back to the one detected in the playlist;
            // if both are blank, the EPG step is skipped.
            val epgUrlForAccount = account.epgUrl?.takeIf { it.isNotBlank() } ?: load.detectedEpgUrl
            if (!epgUrlForAccount.isNullOrBlank()) {
                epgInput.value = epgUrlForAccount
                storage.setEpgUrl(epgUrlForAccount)
                loadingModalTitle.value = "Lade & dedupliziere EPG für '${account.name}'..."
                val epg = loadXmltvEpg(epgUrlForAccount, liveChannels.value)
                epgMap.value = epg
                withContext(Dispatchers.IO) { saveEpgCache(storage, epg) }
            }

            if (liveChannels.value.isNotEmpty()) {
                // Prefers the first channel visible under the current layout, else the first
                // channel at all.
                val first = visibleLiveChannels(liveChannels.value, liveLayout.value).firstOrNull()
                activeChannel.value = first ?: liveChannels.value.first()
                storage.setLastChannelId(activeChannel.value.id)
                activeStreamUrl.value = activeChannel.value.streamUrl
                // The counter changes on every activation, even when the stream URL is the same as
                // before.
                playTriggerCounter.intValue += 1
            }
            loadingModalDoneText.value = "Anbieter '${account.name}' aktiv! ${load.liveChannels.size} Sender, ${load.vodMovies.size} Filme & ${load.vodSeries.size} Serien."
        } catch (e: Exception) {
            // Falls back to a generic hint when the exception has no message.
            loadingModalDoneText.value = "Fehler: ${e.message ?: "Playlist prüfen"}"
        }
    }
}
