/*
 * Draws one episode card inside a parent Box: a 16:9 thumbnail area with overlays sits above a
 * caption block, and the two are pushed apart vertically. When the episode has no thumbnail URL,
 * an amber play icon is shown instead. A green check badge marks watched episodes, and a thin
 * progress bar appears only for unwatched ones. The caption shows zero-padded season and episode
 * numbers, the title and an optional duration.
 */
package com.example.tiviplex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun BoxScope.CloudDetailEpisodeContent(
    ep: SeriesEpisode, serverUrl: String, token: String,
    isEpWatched: Boolean, epProgress: Float
) {
    // SpaceBetween pins the thumbnail to the top and the caption to the bottom of whatever height
    // the parent gives. The 8dp padding applies on every side.
    Column(modifier = Modifier.fillMaxSize().padding(8.dp),
        verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.Start) {
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(16f/9f)
                .background(Color(0xFF151E30), RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center) {
            // A blank URL, whether empty or whitespace only, skips the image request and falls
            // through to the placeholder icon.
            if (ep.thumbUrl.isNotBlank()) {
                // The 400×225 request size matches the box's 16:9 ratio. Crop fills the box, and
                // the clip keeps the image's corners rounded like the background behind it.
                PlexImage(ep.thumbUrl, serverUrl, token, 400, 225, ContentScale.Crop,
                    modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)))
            } else {
                Icon(Icons.Filled.PlayCircle, null, modifier = Modifier.size(34.dp), tint = Amber)
            }
            if (isEpWatched) {
                Box(modifier = Modifier.align(Alignment.TopEnd).padding(6.dp)
                    .size(22.dp).background(Color(0xE600E676), CircleShape),
                    contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.Check, "Gesehen", modifier = Modifier.size(15.dp), tint = Color.Black)
                }
            }
            // Progress of 0.02 or less draws no bar, so 0.01 shows nothing while 0.5 shows half. A
            // watched episode never shows the bar, even with stored progress.
            if (epProgress > 0.02f && !isEpWatched) {
                LinearProgressIndicator(progress = { epProgress }, modifier = Modifier.align(Alignment.BottomCenter)
                    .fillMaxWidth().height(4.dp), color = Amber, trackColor = Color(0x80000000))
            }
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // For example, season 1, episode 5, "Pilot" gives "S01E05 • Pilot". Numbers of three
            // or more digits are not cut down, and overlong text ends in an ellipsis on one line.
            Text(
                "S${ep.seasonNum.toString().padStart(2,'0')}E${ep.episodeNum.toString().padStart(2,'0')} • ${ep.title}",
                color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // The duration string is shown as given and left out entirely when blank.
            if (ep.duration.isNotBlank()) Text(ep.duration, color = Amber, fontSize = 11.sp)
        }
    }
}
