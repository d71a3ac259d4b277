/*
 * Renders one episode row in a lazy list: the list calls this object with an item index, and it
 * shows that episode as a focusable card whose click starts playback from the saved position.
 */
package com.example.tiviplex

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class VodDetailEpisodeItem(
    private val items: List<SeriesEpisode>,
    private val onPlayStream: (String, String, String, Long) -> Unit,
    private val vod: VodItem,
    private val storage: AppStorage
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must be within items, or List.get throws IndexOutOfBoundsException.
        val ep = items[index]
        // Keyed on ep.id, so storage is read once per episode and read again only when the slot
        // shows a different episode.
        val savedPosition = remember(ep.id) { storage.getVodProgress("ep_${ep.id}") }

        GlassFocusCard(
            onClick = VodDetailPlayAction(onPlayStream, vod, ep, savedPosition),
            modifier = Modifier.fillMaxWidth(),
            accent = getAppAccent(),
            content = {
                VodDetailEpisodeContent(
                    episode = ep,
                    progress = savedPosition
                )
            }
        )
    }
}
