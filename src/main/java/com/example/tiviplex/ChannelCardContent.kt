/*
 * Draws the inside of a channel card, with the logo at the top and the current program below it.
 * When the logo URL is blank, the channel name is shown in bold instead. When there is a program,
 * its title appears with a thin bar showing how much of it has elapsed. With no program, the
 * channel name is used as the title and the bar is left out.
 */
package com.example.tiviplex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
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

import coil.compose.AsyncImage

@Composable
fun BoxScope.ChannelCardContent(
    focused: Boolean,
    channel: TvChannel,
    program: EpgProgram?
) {
    // SpaceBetween pins the logo row to the top of the card and the program block to the bottom.
    Column(
        modifier = Modifier.fillMaxSize().padding(8.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        // ── Logo / nome canale ──────────────────────────────────────────
        Box(
            modifier = Modifier.fillMaxWidth().height(40.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // A URL that is empty or only whitespace counts as blank, so the text branch is used.
            if (channel.logoUrl.isNotBlank()) {
                AsyncImage(
                    model = channel.logoUrl,
                    contentDescription = null,
                    modifier = Modifier.height(36.dp).widthIn(max = 120.dp),
                    contentScale = ContentScale.Fit
                )
            } else {
                Text(
                    text = channel.name,
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
        // ── Info programma ──────────────────────────────────────────────
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // With a null program the channel name appears again here as the title line.
            val title = program?.title ?: channel.name
            Text(
                text = title,
                color = Color.White,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            if (program != null) {
                // Elapsed share of the slot, e.g. start 1000, end 5000, now 3000 gives 2000/4000 =
                // 0.5. The duration is kept at least 1 so equal or reversed bounds cannot divide
                // by zero. Clamping shows 0 before the start and 1 after the end. The value is
                // read only when this composes, so the bar moves only on recomposition.
                val progress = ((System.currentTimeMillis() - program.startMillis).toFloat() /
                    (program.endMillis - program.startMillis).coerceAtLeast(1)).coerceIn(0f, 1f)
                Spacer(Modifier.height(4.dp))
                val accent = getAppAccent()
                // The lambda returns the fraction computed above, and the fixed dark track sits
                // behind the accent colour.
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxWidth().height(3.dp).clip(CircleShape),
                    color = accent,
                    trackColor = Color(0xFF232C40)
                )
            }
        }
    }
}
