/*
 * Renders one category row of a lazy list. The list calls the object with an item scope and an
 * index. It picks the category string and marks the row selected when it equals the current
 * category. It then gives a FastFocusRow a focus action and a click action. The focus action also
 * gets the UI coroutine scope and the channel list state along with the change callback.
 */
package com.example.tiviplex

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * categories must not be empty, because categories.first() throws NoSuchElementException on an
 * empty list.
 */
class LiveTvCategoryRowItem(
    private val items: List<String>,
    private val selectedCategory: String,
    private val categories: List<String>,
    private val focusRequester: FocusRequester,
    private val onSelectedCategoryChange: (String) -> Unit,
    private val uiScope: CoroutineScope,
    private val channelListState: LazyListState
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be a valid index into items.
        val item = items[index]
        // Selection uses plain string equality, so rows with duplicate labels would all show as
        // selected.
        FastFocusRow(
            isSelected = selectedCategory == item,
            onFocus = remember(selectedCategory, item, onSelectedCategoryChange, uiScope, channelListState) {
                // Keyed on all five inputs, so a new focus action is built whenever the selected
                // category, item, callback, scope or list state changes.
                LiveTvCategoryFocus(selectedCategory, item, onSelectedCategoryChange, uiScope, channelListState)
            },
            onClick = remember(onSelectedCategoryChange, item) { LiveTvCategoryChange(onSelectedCategoryChange, item) },
            modifier = Modifier
                .fillMaxWidth()
                .height(AppTheme.getCategoryRowHeightDp().dp)
                // Only the first category takes the initial focus.
                .then(if (item == categories.first()) Modifier.focusRequester(focusRequester) else Modifier)
        ) {
            // The row body shows only the category string.
            CategoryLabelContent(item)
        }
    }
}
