/*
 * Renders one channel row of a lazy list. The list calls the object with an item scope and an
 * index. It looks up the channel and its current programme, then passes focus, click and
 * long-press actions to a FastFocusRow. The row's body is drawn by a LiveTvChannelRow.
 */
package com.example.tiviplex

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp

/**
 * Holds the list-wide inputs once, so every call to invoke for each index shares these same
 * references.
 */
class ChannelItemContent(
    private val items: List<TvChannel>,
    private val activeChannel: TvChannel,
    private val channelReturnRequester: FocusRequester,
    private val focusedChannelHolder: MutableState<TvChannel?>,
    private val onChannelClick: (TvChannel) -> Unit,
    private val onToggleFavorite: (TvChannel) -> Unit,
    private val nowNextLookup: State<Map<String, Pair<EpgProgram?, EpgProgram?>>>,
    private val debouncedChannel: MutableState<TvChannel>,
    private val showChannelNumbers: Boolean,
    private val favSet: HashSet<String>,
    private val context: Context,
    private val currentMinuteTick: MutableLongState
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // idx must be a valid index into items, or items[idx] throws.
        val channel = items[idx]
        // The first value of the now/next pair is the current programme. A channel with no entry
        // in the map gets null.
        val program = nowNextLookup.value[channel.id]?.first
        // Selection compares ids, so a different TvChannel object with the same id still counts as
        // active. Each remember is keyed on its callback and the channel, so one action object is
        // kept across recompositions until one of those keys changes.
        FastFocusRow(
            isSelected = channel.id == activeChannel.id,
            onFocus = remember(focusedChannelHolder, channel) { SetFocusedChannelAction(focusedChannelHolder, channel) },
            onClick = remember(onChannelClick, channel) { ChannelClickAction(onChannelClick, channel) },
            onLongClick = remember(onToggleFavorite, channel) { ToggleFavoriteAction(onToggleFavorite, channel) },
            modifier = Modifier
                .fillMaxWidth()
                .height((AppTheme.getChannelRowHeightDp() - 4).dp)
                // Compose's clickable gives no long click for keys: a held OK toggles the favourite.
                .onPreviewKeyEvent(remember(onToggleFavorite, channel) { LongOkKeyHandler(ToggleFavoriteAction(onToggleFavorite, channel)) })
                // Focus comes back to the last debounced channel.
                .then(if (channel.id == debouncedChannel.value.id) Modifier.focusRequester(channelReturnRequester) else Modifier)
        ) {
            // A new LiveTvChannelRow is built on each recomposition. It gets the index, the
            // favourites set, the current programme and the minute tick.
            with(LiveTvChannelRow(showChannelNumbers, idx, favSet, channel, context, program, currentMinuteTick)) { LiveTvChannelRowContent() }
        }
    }
}
