/*
 * Renders one list entry as a focusable genre card, selected when it equals the shared
 * selected-genre state.
 */
package com.example.tiviplex

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

@Composable
fun LazyItemScope.GenreItem(
    index: Int,
    items: List<String>,
    selectedGenre: MutableState<String?>,
) {
    val g = items[index]
    // The click handler is remembered per genre and reused across recompositions until g changes.
    GlassFocusCard(
        onClick = remember(g) { PlexGenreClick(g, selectedGenre) },
        isSelected = selectedGenre.value == g,
        accent = Amber,
    ) { GenreLabelContent(g)(this, it) }
}
