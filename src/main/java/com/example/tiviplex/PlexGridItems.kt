/*
 * Adds one focusable poster card per movie to a lazy grid and asks for the next page as the user
 * nears the end. The paging state lives in holders owned by the caller, which this code passes
 * through unchanged. Each card shows the poster and the title. When saved playback progress
 * exists, it also shows a thin bar of how far the movie was watched. Clicking a card hands the
 * movie to onSelectCloudItem.
 */
package com.example.tiviplex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope

fun LazyGridScope.plexGridItems(
    displayedItems: List<CloudMovie>,
    scope: CoroutineScope,
    serverUrl: String,
    token: String,
    onSelectCloudItem: (CloudMovie) -> Unit,
    isLoadingPageState: MutableState<Boolean>,
    selectedSectionKeyState: MutableState<String?>,
    currentItemsState: MutableState<List<CloudMovie>>,
    totalItemsInSectionState: MutableIntState,
    sectionsState: MutableState<List<PlexSectionInfo>>,
    sortModeState: MutableState<String>,
    storage: AppStorage,
) {
    // Keys tie remembered progress to a movie when the list changes. Cards in the last ten
    // positions start a page load. With 50 items, indices 40 to 49 do this, and with fewer than
    // ten items every card does.
    itemsIndexed(displayedItems, key = plexGridItemKey, span = plexGridItemSpan) { index, movie ->
        // 无限滚动检测
        if (index >= displayedItems.size - 10) LaunchedEffect(index) { plexOnDemandLoadNextPage(scope, isLoadingPageState, selectedSectionKeyState, currentItemsState, totalItemsInSectionState, sectionsState, serverUrl, token, sortModeState) }

        // Read once per movie id, so the value is not read again while the card stays composed
        // with the same id.
        val progress = remember(movie.id) { storage.getVodProgress(movie.id) }
        FastFocusRow(
            isSelected = false, onFocus = PlexNoopClick,
            onClick = { onSelectCloudItem(movie) },
            modifier = Modifier.height(275.dp),
            accent = Amber
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                // posterUrl already carries server and token. weight(1f) gives the image the height
                // left after the title and bar.
                PlexImage(movie.posterUrl, serverUrl, token, 300, 450, androidx.compose.ui.layout.ContentScale.Fit, modifier = Modifier.fillMaxWidth().weight(1f))
                Text(text = movie.title, modifier = Modifier.padding(vertical = 6.dp), color = Color.White, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center, fontWeight = FontWeight.Bold)
                
                // Both checks are needed: a zero duration would divide by zero, and a zero
                // position means nothing has been watched yet.
                if (progress != null && progress.durationMs > 0 && progress.positionMs > 0) {
                    // The fill fraction is position over duration. For example, 30000 of 120000 ms
                    // gives a quarter-width gold bar.
                    Box(modifier = Modifier.fillMaxWidth().height(3.dp).background(Color(0xFF333333))) { Box(modifier = Modifier.fillMaxWidth(progress.positionMs.toFloat() / progress.durationMs).fillMaxHeight().background(Gold)) }
                } else { Spacer(modifier = Modifier.height(3.dp)) }
            }
        }
    }
}
