/*
 * Row builders for a lazy aspect menu and a lazy audio track menu. Each picks its entry by row
 * index and draws a full-width, 44dp FastFocusRow. The row is marked selected when it matches the
 * current choice, and it gets a remembered focus action built from the index or the track. The
 * audio builder also attaches the shared FocusRequester to the row that should take focus first.
 */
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

class AspectMenuItemContent(private val items: List<Any?>, private val aspectMode: Int, private val onAspect: (Int) -> Unit) {
    @Composable
    operator fun invoke(
        scope: androidx.compose.foundation.lazy.LazyItemScope,
        it: Int
    ) {
        // Throws when the entry is null or not a String, so items must hold only label strings.
        val label = items[it] as String
        // aspectMode is compared with the row index, so it is an index into items: with aspectMode
        // 2, only the third row shows as selected.
        FastFocusRow(
    isSelected = aspectMode == it,
    onClick = remember { AspectMenuNoOp },
    onFocus = remember(onAspect, it) { AspectSelectAction(onAspect, it) },
    modifier = Modifier.fillMaxWidth().height(44.dp)
) { _ -> with(AspectOptionRow(label, aspectMode, it)) { Content() } }
    }
}

internal class AudioTrackItemContent(
    private val items: List<TrackOption>,
    private val audio: List<TrackOption>,
    private val firstFocus: FocusRequester,
    private val player: TiviPlayer,
    private val tick: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val option = items[index]
        // Initial focus: the selected track, or the first row when nothing is selected
        val focusModifier =
            if (option.selected || (index == 0 && !audio.any { it.selected })) {
                Modifier.focusRequester(firstFocus)
            } else {
                Modifier
            }
        // The focus action is remembered per player and option, and tick is not one of its keys.
        FastFocusRow(
            option.selected,
            TrackOptionNoOp,
            remember(player, option) { SelectAudioAction(player = player, option = option, tick = tick) },
            Modifier
                .fillMaxWidth()
                .height(44.dp)
                .then(focusModifier),
        ) { AudioOptionRowContent(option)(this) }
    }
}
