/*
 * Draws one search-result row for the CloudMovie at index i as a full-width GlassFocusCard with
 * Amber passed as its accent and the movie title as its only content.
 */
package com.example.tiviplex

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.fillMaxWidth

class UniversalSearchCloudItem(
    private val items: List<CloudMovie>,
    private val onSelectCloud: (CloudMovie) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, i: Int) {
        val movie = items[i]
        // The click lambda captures this row's movie, so selecting the card calls onSelectCloud
        // with exactly that item.
        GlassFocusCard(
            onClick = { onSelectCloud(movie) },
            modifier = Modifier.fillMaxWidth(),
            accent = Amber
        ) {
            // maxLines of 2 with an ellipsis keeps long titles to at most two lines of text in the
            // row.
            Text(movie.title, fontSize = 15.sp, color = Color.White, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
