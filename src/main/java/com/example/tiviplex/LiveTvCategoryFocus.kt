/*
 * Focus callback for a category entry. When the focused category differs from the selected one, it
 * reports the new category and scrolls the channel list back to its first item.
 */
package com.example.tiviplex

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LiveTvCategoryFocus(
    private val selectedCategory: String,
    private val cat: String,
    private val onSelectedCategoryChange: (String) -> Unit,
    private val uiScope: CoroutineScope,
    private val channelListState: LazyListState
) : () -> Unit {
    override fun invoke() {
        // Focusing the current category does nothing, keeping the list's scroll position.
        if (selectedCategory != cat) {
            onSelectedCategoryChange(cat)
            // The scroll is launched in uiScope because scrollToItem suspends, so it runs after
            // the category change is reported.
            uiScope.launch { liveTvScrollToTop(channelListState) }
        }
    }
}
