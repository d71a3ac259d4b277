package com.example.tiviplex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Re-downloads the XMLTV guide, matches it to the live channels and persists
 * it, reporting progress into the loading modal.
 */
internal class EpgRefresher(
    private val epgUrl: String,
    private val loadingModalTitle: MutableState<String>,
    private val loadingModalDoneText: MutableState<String?>,
    private val liveChannels: MutableState<List<TvChannel>>,
    private val epgMap: MutableState<Map<String, List<EpgProgram>>>,
    private val storage: AppStorage,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        loadingModalTitle.value = "Aktualisiere & bereinige EPG..."
        loadingModalDoneText.value = null
        val loaded = loadXmltvEpg(epgUrl, liveChannels.value)
        // Published before saving, so the guide shows even if persisting throws; the done text is
        // then never set.
        epgMap.value = loaded
        // Persist on the IO dispatcher.
        withContext(Dispatchers.IO) { storage.saveEpgCache(loaded) }
        // Counts channels with guide entries, not programs.
        loadingModalDoneText.value = "EPG für ${epgMap.value.size} Sender gespeichert!"
    }
}
