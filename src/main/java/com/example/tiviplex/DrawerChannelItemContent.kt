/*
 * Renders one row of the quick channel drawer. The row shows the channel's current EPG programme,
 * highlights the active channel and tunes to it on click. Click handling builds a SwitchToChannel
 * from the shared playback state and runs it at once. Focus and selection both depend on whether
 * the row's channel id matches the active channel.
 */
package com.example.tiviplex

import android.content.Context

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat

class DrawerChannelItemContent(
    private val items: List<TvChannel>,
    private val storage: AppStorage,
    private val quickFocus: FocusRequester,
    private val drawerNowNext: State<Map<String, Pair<EpgProgram?, EpgProgram?>>>,
    private val activeChannel: MutableState<TvChannel>,
    private val fullscreenFocusRequester: FocusRequester,
    private val activeStreamUrl: MutableState<String>,
    private val playTriggerCounter: MutableIntState,
    private val showQuickChannelDrawer: MutableState<Boolean>,
    private val context: Context,
    private val timeFormat: SimpleDateFormat,
    private val now: Long,
    private val drawerCat: MutableIntState,
) {
    @Composable
    @Suppress("CyclomaticComplexMethod")
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index is expected to be in range of items; the lazy list supplies it.
        val ch = items[index]
        // Null when the EPG map has no entry for this channel id; the row content then gets no
        // current programme.
        val nowNext = drawerNowNext.value[ch.id]
        // Active status is decided by id alone, not by comparing whole channel objects.
        val isActiveChannel = ch.id == activeChannel.value.id
        // Remembered so the long-press handler keeps one instance, and a long press does nothing.
        val noOpLongPress = remember { EmptyClickAction }
        // The handler is rebuilt only when the channel or storage changes. The other values it
        // uses come from this object's fields.
        val onSelectChannel = remember(ch, storage) {
            {
                SwitchToChannel(
                    ch = ch,
                    storage = storage,
                    fullscreenFocusRequester = fullscreenFocusRequester,
                    activeChannel = activeChannel,
                    activeStreamUrl = activeStreamUrl,
                    playTriggerCounter = playTriggerCounter,
                    showQuickChannelDrawer = showQuickChannelDrawer,
                )()
            }
        }
        // Tuning happens on click, and the row shows focus only for the active channel.
        FastFocusRow(
            isSelected = isActiveChannel,
            onFocus = NoOpCallback,
            onClick = onSelectChannel,
            onLongClick = noOpLongPress,
            // Only the active channel row takes the quick drawer focus.
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(58.dp)
                    .then(if (ch.id == activeChannel.value.id) Modifier.focusRequester(quickFocus) else Modifier),
            content = { ChannelRowContent(ch, context, index, nowNext?.first, timeFormat, now, drawerCat) },
        )
    }
}
