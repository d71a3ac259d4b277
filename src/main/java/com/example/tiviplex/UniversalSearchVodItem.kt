/*
 * Draws one search-result row for the VodItem at index i as a full-width GlassFocusCard showing
 * the item's title.
 */
package com.example.tiviplex

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

class UniversalSearchVodItem(
    private val items: List<VodItem>,
    private val onSelectVod: (VodItem) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, i: Int) {
        val vod = items[i]
        // The click is a UniversalSearchVodClick built from onSelectVod and this row's vod, so
        // selection reports exactly this item.
        GlassFocusCard(
            onClick = UniversalSearchVodClick(onSelectVod, vod),
            modifier = Modifier.fillMaxWidth()
        ) {
            // maxLines of 2 with an ellipsis keeps long titles to at most two lines of text in the
            // row.
            Text(vod.title, fontSize = 15.sp, color = Color.White, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
