/*
 * Draws one subtitle row of a lazy list: it looks up the option at index and passes FastFocusRow
 * its selected flag, EmptyTrackAction, a SelectSubtitleAction, a full-width 44 dp modifier and the
 * option's row content.
 */
package com.example.tiviplex

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Same 44 dp row as AudioTrackItemContent but with no focus requester, so no row here takes initial
 * focus.
 */
internal class SubtitleTrackItemContent(
    private val items: List<TrackOption>,
    private val player: TiviPlayer,
    private val tick: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val option = items[index]
        // The SelectSubtitleAction is remembered per player and option pair, so recomposition
        // reuses it; tick is passed in but is not a key.
        FastFocusRow(
            option.selected,
            EmptyTrackAction,
            remember(player, option) { SelectSubtitleAction(player = player, option = option, tick = tick) },
            Modifier
                .fillMaxWidth()
                .height(44.dp),
        ) { SubtitleOptionRowContent(option)(this) }
    }
}
