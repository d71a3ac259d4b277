/*
 * Renders the channel card at a given index of a lazy row. It looks up the channel, takes its
 * current programme from the EPG map, and shows a fixed-size focus card whose click runs a
 * ChannelSelectAction. The state holders and the counter are passed through to that action
 * unchanged.
 */
package com.example.tiviplex

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** item-innehåll för ett kanalkort i en LazyRow. */
internal class ChannelCardItemContent(
    private val items: List<TvChannel>,
    private val effEpg: Map<String, List<EpgProgram>>,
    private val storage: AppStorage,
    private val activeChannel: MutableState<TvChannel>,
    private val activeStreamUrl: MutableState<String>,
    private val playTriggerCounter: MutableIntState,
    private val showFullscreenHud: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content(i: Int) {
        // i must be a valid index into items, or List.get throws IndexOutOfBoundsException.
        val channel = items[i]
        // Keyed on the channel id and the map, so the lookup reruns only when one of them changes.
        // .first keeps only the now-entry of the pair.
        val prog = remember(channel.id, effEpg) { findNowAndNextProgram(effEpg, channel).first }
        // Keyed on the channel and storage, so the same action instance survives recomposition.
        // The state holders are not keys.
        val onSelect = remember(channel, storage) {
            ChannelSelectAction(channel, storage, activeChannel, activeStreamUrl, playTriggerCounter, showFullscreenHud)
        }
        GlassFocusCard(onClick = onSelect, modifier = Modifier.width(170.dp).height(92.dp)) { focused ->
            ChannelCardContent(focused, channel, prog)
        }
    }
}
