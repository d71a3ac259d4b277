/*
 * Draws one programme row of a channel's EPG list. It checks the programme's times against the
 * minute-tick clock to mark it past or live, and uses the shown channel's catchup flag to decide
 * whether it can be replayed. From that it picks the row accent, a focus action that writes the
 * programme into the shared focused-programme holder, and a click action. All of these go to
 * FastFocusRow, with LiveTvRowContent as the row's inner content.
 */
package com.example.tiviplex

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import java.text.SimpleDateFormat

internal class LiveTvItemContent(
    private val items: List<EpgProgram>,
    private val epgFocusedHolder: MutableState<EpgProgram?>,
    private val onPlayCatchup: (TvChannel, EpgProgram) -> Unit,
    private val debouncedChannel: MutableState<TvChannel>,
    private val currentMinuteTick: MutableLongState,
    private val timeFormat: SimpleDateFormat,
    private val dayTimeFormat: SimpleDateFormat
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items; a stale index past the end throws
        // IndexOutOfBoundsException.
        val program = items[index]
        val currentTime = minuteTickTime(currentMinuteTick)
        val isPast = program.endMillis < currentTime
        // Both ends are inclusive, so a programme running 1000 to 2000 is live, not past, when the
        // current time is exactly 2000.
        val isLive = program.startMillis <= currentTime && currentTime <= program.endMillis
        // Future programmes never get the archive icon; past or live ones get it only when the
        // channel offers catchup.
        val showArchivIcon = (isPast || isLive) && shownChannel(debouncedChannel).hasCatchup
        // Catchup-only rows get an amber focus colour, everything else the accent colour
        val rowAccent =
            if (showArchivIcon && !isLive) Amber else getAppAccent()
        val rowModifier = Modifier.fillMaxWidth()
        // Keyed on holder and programme, so a new focus action is created only when one of them
        // changes.
        val onProgramFocus = remember(epgFocusedHolder, program) {
            SetEpgFocusedAction(epgFocusedHolder, program)
        }
        // showArchivIcon is a key, so the click action is rebuilt when a programme moves from
        // upcoming to live and becomes playable.
        val rowOnClick = remember(showArchivIcon, onPlayCatchup, debouncedChannel, program) {
            PlayCatchupAction(
                showArchivIcon,
                onPlayCatchup,
                program,
                debouncedChannel
            )
        }
        FastFocusRow(
            isLive,
            onProgramFocus,
            onClick = rowOnClick,
            modifier = rowModifier,
            accent = rowAccent,
            content = LiveTvRowContent(
                program,
                timeFormat,
                dayTimeFormat,
                isLive,
                showArchivIcon,
                isPast,
                currentMinuteTick
            )
        )
    }
}
