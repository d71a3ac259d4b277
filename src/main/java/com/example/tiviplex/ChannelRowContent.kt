/*
 * Draws one channel row: a rounded logo tile showing either the remote logo or a grey TV icon,
 * then a column that takes the remaining width. The column holds the channel name and, when an EPG
 * program is given, that program's time span, title and a progress bar; otherwise it holds the
 * channel group. The caller supplies the current time as now, so the bar moves only when the row
 * is recomposed with a new value. The name gets a 1-based position prefix only while drawerCat
 * holds 0.
 */
package com.example.tiviplex

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// ═══════════════════════════════════════════════════════════════════════════════════════════════
//  CHANNEL ROW
// ═══════════════════════════════════════════════════════════════════════════════════════════════

// Logo, name and either the current program with its progress or the channel group.
@Composable
internal fun ChannelRowContent(
    channel: TvChannel,
    context: Context,
    index: Int,
    currentProgram: EpgProgram?,
    timeFormat: SimpleDateFormat,
    now: Long,
    drawerCat: MutableIntState
) {
    Row(
        modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(Color(0x80172033), RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            // A blank or whitespace-only URL counts as no logo, so no image request is made for
            // it.
            if (channel.logoUrl.isNotBlank()) {
                // The request is keyed on the URL, so it is rebuilt only when the logo changes and
                // not on every recomposition; it asks for the image at 64 by 64 pixels.
                val imageRequest = remember(channel.logoUrl) {
                    ImageRequest.Builder(context).data(channel.logoUrl).size(64, 64).build()
                }
                AsyncImage(
                    model = imageRequest,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    contentScale = ContentScale.Fit
                )
            } else {
                Icon(Icons.Default.Tv, null, Modifier.size(18.dp), tint = Color.Gray)
            }
        }
        Spacer(modifier = Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            // For example, index 4 with drawerCat at 0 shows "5. " before the name; any other
            // drawerCat value shows only the name.
            Text(
                text = (if (drawerCat.intValue == 0) "${index + 1}. " else "") + channel.name,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (currentProgram != null) {
                // Both ends are formatted with the caller's SimpleDateFormat, so the format and
                // time zone are the caller's.
                Text(
                    text = "${timeFormat.format(Date(currentProgram.startMillis))}" + " - " + "${timeFormat.format(Date(currentProgram.endMillis))}" + "  ${currentProgram.title}",
                    color = getAppAccent(),
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(3.dp))
                // The duration is clamped to at least 1 ms, so a program whose end equals or comes
                // before its start cannot cause a division by zero.
                val totalDuration = (currentProgram.endMillis - currentProgram.startMillis).coerceAtLeast(1L)
                // For a 20:00–21:00 program (3,600,000 ms) at 20:15, elapsed is 900,000 /
                // 3,600,000 = 0.25.
                val elapsed = (now - currentProgram.startMillis).toFloat() / totalDuration
                // Clamping keeps the bar empty before the start and full after the end, where
                // elapsed would fall below 0 or rise above 1.
                val progress = elapsed.coerceIn(0f, 1f)
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxWidth().height(3.dp).clip(CircleShape),
                    color = getAppAccent(),
                    trackColor = Color(0x66232C40)
                )
            } else {
                // With no current program, the group line takes the program line's place and no
                // progress bar is drawn.
                Text(
                    text = channel.group,
                    color = Color.LightGray,
                    fontSize = 11.sp,
                    maxLines = 1
                )
            }
        }
    }
}
