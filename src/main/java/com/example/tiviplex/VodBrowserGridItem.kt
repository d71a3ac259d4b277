/*
 * Draws one poster tile of a lazy VOD grid, looked up by index in the list it was built with. The
 * tile is a focusable 275dp row: clicking it passes the item to onSelectItem, and focusing it
 * triggers a no-op action. A cropped poster with an optional rating badge fills the top. Below it,
 * a dark caption strip shows the title and, when stored watch progress exists, the resume time and
 * a progress bar.
 */
package com.example.tiviplex

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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

public class VodBrowserGridItem(
 private val items: List<VodItem>,
 private val onSelectItem: Function1<VodItem, Unit>,
 private val accentColor: Color,
 private val storage: AppStorage,
 private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
      run {
        val vod = items[index]
        // Progress is read from storage once per item id and kept across recompositions. A value
        // saved later shows only after the id changes or the tile re-enters composition.
        val prog = remember(vod.id) { storage.getVodProgress(vod.id) }
        // isSelected is always false here. The content lambda receives a focus flag, which is used
        // below to tint the title with the accent color.
        FastFocusRow(isSelected = false, onFocus = VodBrowserScreenNoOpAction, onClick = VodBrowserScreenItemClick(onSelectItem, vod), modifier = Modifier.height(275.dp), accent = accentColor) { focused ->
          Column(verticalArrangement = Arrangement.Bottom, modifier = Modifier.fillMaxSize()) {
            // A weight of 1f gives the poster all the height the caption strip leaves inside the
            // fixed tile.
            Box(contentAlignment = Alignment.BottomCenter, modifier = Modifier.weight(weight = 1f).fillMaxWidth()) {
              AsyncImage(model = vod.posterUrl, contentDescription = vod.title, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
              // The badge is skipped when the rating is the literal N/A or empty.
              if (vod.rating != "N/A" && vod.rating != "") {
                Box(contentAlignment = Alignment.Center, modifier = Modifier.padding(top = 8.dp, start = 8.dp).background(color = Color(255, 215, 0), shape = RoundedCornerShape(20.dp)).padding(horizontal = 6.dp, vertical = 2.dp)) {
                  Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(imageVector = Icons.Default.Star, contentDescription = null, tint = Color.Black, modifier = Modifier.size(12.dp))
                    Text(text = vod.rating, color = Color.Black, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                  }
                }
              }
            }
            // The minimum height keeps the caption area steady whether or not a progress row
            // appears.
            Column(modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp).background(color = Color(0, 0, 0, 180)).padding(horizontal = 8.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
              Text(text = vod.title, color = if (focused) accentColor else Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
              Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                // With no stored progress the row stays empty.
                prog?.let { progress ->
                  val frac = if (progress.durationMs > 0L) progress.positionMs.toFloat() / progress.durationMs.toFloat() else 0f
                  Text(text = formatResume(progress.positionMs), color = Color(187, 134, 252), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                  // Clamping keeps a position past the duration at a full bar. The bar fills the
                  // row width left after the resume text.
                  LinearProgressIndicator(progress = VodBrowserScreenPctProvider(frac.coerceIn(0f, 1f)), modifier = Modifier.height(3.dp).weight(weight = 1f), color = accentColor, trackColor = Color(85, 68, 68))
                }
              }
            }
          }
        }
      }
    }
}
