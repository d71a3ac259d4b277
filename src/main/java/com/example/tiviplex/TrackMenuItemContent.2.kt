package com.example.tiviplex

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

/**
 * Row content for the track menu; the fallback focus row depends on audio having no selected
 * entry, not on items.
 */
private class TrackMenuItemContent(
    private val items: List<TrackOption>,
    private val audio: List<TrackOption>,
    private val firstFocus: FocusRequester,
    private val player: TiviPlayer,
    private val tick: MutableIntState,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val option = items[index]
        // Initial focus: the selected track, or the first row when nothing is selected
        val focusModifier =
            if (option.selected || (index == 0 && !audio.any { it.selected })) {
                Modifier.focusRequester(firstFocus)
            } else {
                Modifier
            }
        TrackMenuOptionContent.run {
            // The action is remembered per player and option, so recomposition reuses it until
            // either changes.
            FastFocusRow(
                option.selected,
                {},
                remember(player, option) { option.action(player = player, tick = tick) },
                Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .then(focusModifier),
            ) { focused -> content(option, focused) }
        }
    }
}
