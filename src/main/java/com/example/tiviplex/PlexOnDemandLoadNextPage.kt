/*
 * Passes every argument unchanged to loadNextPageIfNeeded and adds no logic of its own. The states
 * are passed as holders, not values, so the delegate reads their current contents and any writes
 * it makes reach the caller.
 */
package com.example.tiviplex

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

fun plexOnDemandLoadNextPage(
    scope: CoroutineScope,
    isLoadingPage: MutableState<Boolean>,
    selectedSectionKey: MutableState<String?>,
    currentItems: MutableState<List<CloudMovie>>,
    totalItemsInSection: MutableIntState,
    sections: MutableState<List<PlexSectionInfo>>,
    serverUrl: String,
    token: String,
    sortMode: MutableState<String>,
) {
    // Named arguments keep the two String parameters, serverUrl and token, from being swapped
    // silently.
    loadNextPageIfNeeded(
        scope = scope,
        isLoadingPage = isLoadingPage,
        selectedSectionKey = selectedSectionKey,
        currentItems = currentItems,
        totalItemsInSection = totalItemsInSection,
        sections = sections,
        serverUrl = serverUrl,
        token = token,
        sortMode = sortMode,
    )
}
