/*
 * Draws one search-result row for the TvChannel at index i as a full-width GlassFocusCard whose
 * click is a UniversalSearchChannelClick built from onSelectChannel and that channel.
 */
package com.example.tiviplex

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Modifier

class UniversalSearchChannelItem(
    private val items: List<TvChannel>,
    private val onSelectChannel: (TvChannel) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, i: Int) {
        val ch = items[i]
        GlassFocusCard(
            onClick = UniversalSearchChannelClick(onSelectChannel, ch),
            modifier = Modifier.fillMaxWidth()
        ) { UniversalSearchChannelContent(ch)(this, it) }
    }
}
