/*
 * Pairs each app section with the German label and Material icon it is shown with; the declaration
 * order sets each entry's ordinal.
 */
package com.example.tiviplex

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.ui.graphics.vector.ImageVector

// App-Bereiche (Tabs)
enum class NavTab(val label: String, val icon: ImageVector) {
    /**
     * Declared first, so it has ordinal 0 and leads iteration over NavTab.entries or values().
     */
    LIVE_TV("Live TV & EPG", Icons.Default.LiveTv),
    MOVIES("IPTV Filme", Icons.Default.Movie),
    SERIES("IPTV Serien", Icons.Default.VideoLibrary),
    CLOUD("Plex / Cloud", Icons.Default.Cloud),
    SEARCH("Suche (IPTV & Plex)", Icons.Default.Search),
    SETTINGS("TiviPlex Einstellungen", Icons.Default.Settings)
}
