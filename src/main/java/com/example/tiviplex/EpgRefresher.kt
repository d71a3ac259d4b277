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
    private val newEpg: String,
    private val loadingModalTitleDelegate: MutableState<String>,
    private val loadingModalDoneTextDelegate: MutableState<String?>,
    private val liveChannelsDelegate: MutableState<List<TvChannel>>,
    private val epgMapDelegate: MutableState<Map<String, List<EpgProgram>>>,
    private val storage: AppStorage,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        loadingModalTitleDelegate.value = "Aktualisiere & bereinige EPG..."
        loadingModalDoneTextDelegate.value = null
        val loaded = loadXmltvEpg(newEpg, liveChannelsDelegate.value)
        // Published before saving, so the guide shows even if persisting throws; the done text is
        // then never set.
        epgMapDelegate.value = loaded
        // Persist on the IO dispatcher.
        withContext(Dispatchers.IO) { storage.saveEpgCache(loaded) }
        // Counts channels with guide entries, not programs.
        loadingModalDoneTextDelegate.value = "EPG für ${epgMapDelegate.value.size} Sender gespeichert!"
    }
}
