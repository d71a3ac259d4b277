/*
 * Jumps the channel list to its first item without animation.
 */
package com.example.tiviplex

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun liveTvScrollToTop(channelListState: LazyListState) {
    channelListState.scrollToItem(0)
}
