/*
 * Draws one library section as a selectable row. Clicking it switches the shared browsing state to
 * that section and starts loading its items. All state comes in as holders owned by the caller, so
 * every write here is seen by any composable that reads the same holders.
 */
package com.example.tiviplex

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
fun PlexSectionItemContent(
    sectionItem: PlexSectionInfo,
    scope: CoroutineScope,
    serverUrl: String,
    token: String,
    selectedSectionKeyState: MutableState<String?>,
    sortModeState: MutableState<String>,
    selectedGenreState: MutableState<String?>,
    isLoadingPageState: MutableState<Boolean>,
    currentItemsState: MutableState<List<CloudMovie>>,
    totalItemsInSectionState: MutableIntState,
    sectionsState: MutableState<List<PlexSectionInfo>>,
) {
    // These delegates write straight through to the caller's holders.
    var selectedSectionKey by selectedSectionKeyState
    var sortMode by sortModeState
    var selectedGenre by selectedGenreState
    var isLoadingPage by isLoadingPageState
    var currentItems by currentItemsState
    var totalItemsInSection by totalItemsInSectionState
    var sections by sectionsState

    // The row is highlighted when this section's key is the selected one.
    val isSelected = selectedSectionKey == sectionItem.key
    // Sort, genre, items and count are reset before plexLoadMore runs, so the holders it receives
    // already carry the new section and the default sort.
    FastFocusRow(
        isSelected = isSelected,
        onFocus = PlexNoopClick,
        onClick = {
            selectedSectionKey = sectionItem.key
            sortMode = "recentlyAdded" // 默认重置为“最近添加”
            selectedGenre = null
            isLoadingPage = true
            currentItems = emptyList()
            totalItemsInSection = 0

            plexLoadMore(scope, serverUrl, token, selectedSectionKeyState, sortModeState, currentItemsState, totalItemsInSectionState, isLoadingPageState) { genres, key, _ ->
                sections = sections.map { sec -> if (sec.key == key) sec.copy(genres = genres) else sec }
                // Genres are stored on the section whose key the callback names, not on whichever
                // section is selected now. Loading is then cleared.
                isLoadingPage = false
            }
        },
        modifier = Modifier.fillMaxWidth().height(40.dp),
        accent = Amber
    ) {
        SectionTitleItem(sectionItem)
    }
}
