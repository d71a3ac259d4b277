package com.example.tiviplex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Content of one programme row of the live tab: start time (with the day when it is not today),
 * title, and either the LIVE badge with progress or the archive icon of a playable past programme.
 */
internal fun LiveTvRowContent(
    program: EpgProgram,
    timeFormat: SimpleDateFormat,
    dayTimeFormat: SimpleDateFormat,
    isLive: Boolean,
    showArchivIcon: Boolean,
    isPast: Boolean,
    currentMinuteTick: MutableLongState,
): @Composable BoxScope.(Boolean) -> Unit = { focused ->
    val now = currentMinuteTick.longValue
    val dayKey = SimpleDateFormat("yyyyMMdd", java.util.Locale.GERMAN)
    val sameDay = dayKey.format(Date(program.startMillis)) == dayKey.format(Date(now))
    val start = (if (sameDay) timeFormat else dayTimeFormat).format(Date(program.startMillis))
    // Past programmes without catch-up cannot be played and are dimmed.
    val titleColor = when {
        focused || isLive -> Color.White
        isPast && !showArchivIcon -> Color.Gray
        else -> Color(0xFFB8C6DC)
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(start, Modifier.width(104.dp), color = if (isLive) getAppAccent() else Color(0xFF9AA7BD), fontSize = 12.sp, maxLines = 1)
        Column(Modifier.weight(1f)) {
            Text(
                program.title,
                color = titleColor,
                fontSize = 13.sp,
                fontWeight = if (isLive || focused) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (isLive) {
                val frac = ((now - program.startMillis).toFloat() / (program.endMillis - program.startMillis).coerceAtLeast(1L)).coerceIn(0f, 1f)
                Spacer(Modifier.height(3.dp))
                LinearProgressIndicator(
                    progress = ProgressFraction(frac),
                    modifier = Modifier.fillMaxWidth().height(3.dp).clip(CircleShape),
                    color = getAppAccent(),
                    trackColor = Color(0x66232C40)
                )
            }
        }
        if (isLive) {
            Spacer(Modifier.width(8.dp))
            Text(
                "LIVE",
                Modifier.background(Red, RoundedCornerShape(4.dp)).padding(horizontal = 5.dp, vertical = 1.dp),
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
        } else if (showArchivIcon) {
            Spacer(Modifier.width(8.dp))
            Icon(Icons.Default.Replay, contentDescription = null, tint = Amber, modifier = Modifier.size(16.dp))
        }
    }
}
