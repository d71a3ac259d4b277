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

/**
 * Draws one channel row for index i, which must be a valid index into items.
 */
class UniversalSearchChannelItem(
    private val items: List<TvChannel>,
    private val onSelectChannel: (TvChannel) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, i: Int) {
        // Read once so the click lambda selects exactly the channel this row shows.
        val ch = items[i]
        GlassFocusCard(
            onClick = { onSelectChannel(ch) },
            modifier = Modifier.fillMaxWidth()
        ) {
            // The name follows a fixed prefix glyph and is clipped to two lines with an ellipsis.
            Text("\uD83D\uDCFA ${ch.name}", fontSize = 15.sp, color = Color.White, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
