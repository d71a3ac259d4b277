/*
 * Draws one row of a live TV channel list inside a caller-supplied Box, using the inputs stored on
 * LiveTvChannelRow. Left to right, the row shows an optional one-based number, the logo or a
 * fallback glyph, a name-and-programme column with a progress bar, a favourite star and a catch-up
 * badge. Programme progress comes from comparing currentMinuteTick with the programme's start and
 * end times. Reading that state during composition means the row is redrawn whenever the tick
 * value changes.
 */
package com.example.tiviplex

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.util.HashSet

/**
 * Content of a single live TV channel row: optional number, logo, name,
 * current programme with progress bar, favourite star and catch-up badge.
 */
internal class LiveTvChannelRow(
    private val showChannelNumbers: Boolean,
    private val idx: Int,
    private val favSet: HashSet<String>,
    private val channel: TvChannel,
    private val context: Context,
    private val prog: EpgProgram?,
    private val currentMinuteTick: MutableLongState
) {
    /**
     * Declared as a BoxScope extension, so it can only be called inside a Box, and its Row fills
     * that box.
     */
    @Composable
    fun BoxScope.LiveTvChannelRowContent() {
        Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Number prefix — only when showChannelNumbers is on.
                if (showChannelNumbers) {
                    // Shows idx + 1, so index 0 displays as "1". The fixed 30dp width keeps logos
                    // lined up across rows whatever the digit count.
                    Text(
                        text = "${idx + 1}",
                        color = Color(0xFF9AA7BD),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.width(30.dp)
                    )
                }
                // Logo: plain, no rounded surface wrap.
                Box(
                    modifier = Modifier.size(38.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Blank as well as empty URLs fall through to the TV icon.
                    if (channel.logoUrl.isNotBlank()) {
                        // Keyed on the URL, so the request is rebuilt only when the logo address
                        // changes, not on every minute-tick recomposition.
                        val logoRequest = remember(channel.logoUrl) {
                            // Asks Coil for a 96x96 decode size rather than the source image's
                            // full resolution.
                            ImageRequest.Builder(context)
                                .data(channel.logoUrl)
                                .size(96, 96)
                                .build()
                        }
                        AsyncImage(
                            model = logoRequest,
                            contentDescription = null,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.size(36.dp)
                        )
                    } else {
                        // No logo? Use a neutral TV glyph.
                        Icon(
                            imageVector = Icons.Default.Tv,
                            contentDescription = null,
                            tint = Color.Gray,
                            modifier = Modifier.size(18.dp)
                        )
                    }
                }
                Spacer(modifier = Modifier.width(10.dp))
                // weight(1f) gives this column all width left after the fixed parts, so the star
                // and catch-up badge stay at the right edge and long text is cut with an ellipsis.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = channel.name,
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // With a current programme, shows its title in the accent colour; otherwise
                    // shows the channel group in gray.
                    Text(
                        text = prog?.title ?: channel.group,
                        color = if (prog != null) getAppAccent() else Color.Gray,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    if (prog != null) {
                        // Clamped to at least 1 ms so an end time at or before the start never
                        // divides by zero.
                        val durationMs = (prog.endMillis - prog.startMillis).coerceAtLeast(1L)
                        // Assumes the tick holds a timestamp in the same units as startMillis. It
                        // is negative before the programme starts.
                        val elapsedMs = currentMinuteTick.longValue - prog.startMillis
                        // For example, start 0, end 3,600,000 and tick 900,000 gives 0.25. A tick
                        // before the start clamps to 0, and one past the end clamps to 1.
                        val frac = (elapsedMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
                        Spacer(Modifier.height(2.dp))
                        // The track is a faint full-width 2dp bar, and the accent fill is drawn on
                        // top of it.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(2.dp)
                                .background(Color(0x33FFFFFF), CircleShape),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The fill's width is frac of the track, so a frac of 0 draws nothing
                            // visible.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(frac)
                                    .fillMaxHeight()
                                    .background(getAppAccent(), CircleShape)
                            )
                        }
                    }
                }
                // Favourites are matched by channel id, not by name.
                val isFav = favSet.contains(channel.id)
                if (isFav) {
                    Spacer(Modifier.width(6.dp))
                    Icon(
                        imageVector = Icons.Default.Star,
                        contentDescription = null,
                        tint = Amber,
                        modifier = Modifier.size(14.dp)
                    )
                }
                // Catch-up badge: amber replay icon with "N Tage" label.
                if (channel.hasCatchup) {
                    Spacer(Modifier.width(8.dp))
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            imageVector = Icons.Default.Replay,
                            contentDescription = null,
                            tint = Amber,
                            modifier = Modifier.size(15.dp)
                        )
                        // Values of 0 or below are shown as one day. For example, catchupDays 0
                        // gives "1 Tag" and 7 gives "7 Tage".
                        val days = channel.catchupDays.coerceAtLeast(1)
                        val dayWord = if (days == 1) "1 Tag" else "$days Tage"
                        // maxLines 1 with softWrap false keeps the label on one line under the
                        // icon, even in the narrow badge column.
                        Text(
                            text = dayWord,
                            color = Amber,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            softWrap = false
                        )
                    }
                }
            }
    }
}
