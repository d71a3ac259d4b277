/*
 * Draws the content of a live channel search result: a padded row with the channel's name and
 * group at the left and a fixed IPTV LIVE badge at the right end, called with a BoxScope and a
 * focus flag.
 */
package com.example.tiviplex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class UniversalSearchChannelContent(
    private val channel: TvChannel,
) : @Composable (BoxScope, Boolean) -> Unit {
    @Composable
    override fun invoke(scope: BoxScope, focused: Boolean) {
        // The 12 dp padding surrounds both texts, and CenterVertically lines up the 14 sp title
        // with the smaller padded badge.
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // For a channel named News in group UK, the label reads News (UK).
            Text(
                text = "${channel.name} (${channel.group})",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            // Fixed badge text on getAppAccent(); SpaceBetween pushes it to the row's far end.
            Text(
                text = "IPTV LIVE",
                color = Color.Black,
                fontSize = 10.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier
                    .background(getAppAccent(), RoundedCornerShape(4.dp))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            )
        }
    }
}
