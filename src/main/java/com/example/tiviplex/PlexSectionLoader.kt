/*
 * Zero-argument callback that loads one Plex library section. It passes the section's key, the
 * current sort query and the screen's shared state holders to plexOnDemandHubScreenLoadSection,
 * which owns the loading flag, item list, item count and section list.
 */
package com.example.tiviplex

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PlexSectionLoader(
    private val sec: PlexSectionInfo,
    private val sortMode: MutableState<String>,
    private val scope: CoroutineScope,
    private val selectedSectionKey: MutableState<String?>,
    private val selectedGenre: MutableState<String?>,
    private val serverUrl: String,
    private val token: String,
    private val isLoadingPage: MutableState<Boolean>,
    private val currentItems: MutableState<List<CloudMovie>>,
    private val totalItemsInSection: MutableIntState,
    private val sections: MutableState<List<PlexSectionInfo>>
) : Function0<Unit> {
    override fun invoke() {
        plexOnDemandHubScreenLoadSection(
            scope,
            selectedSectionKey,
            sortMode,
            selectedGenre,
            serverUrl,
            token,
            isLoadingPage,
            currentItems,
            totalItemsInSection,
            sections,
            sec.key,
            plexSortQuery(sortMode)
        )
    }
}
