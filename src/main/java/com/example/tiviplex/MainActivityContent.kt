/*
 * Supplies ready-made composable lambdas for the app's root and for small pieces of its TV
 * interface, such as menu tiles, button labels and list headers. The root path runs outward-in:
 * rootWithAppFontScale swaps in a text-scaled density, then hands off to rootWithoutSemantics,
 * which hosts TiviPlexRoot in a full-size box. The remaining values take the receiver scope their
 * slot requires (BoxScope, RowScope, LazyItemScope) even where the body never touches it, and the
 * file-level suppression covers those receivers.
 */
@file:Suppress("UnusedReceiverParameter")

package com.example.tiviplex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FormatListBulleted
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds every composable as a val so callers can pass the same lambda instance straight into a
 * content slot.
 */
internal object MainActivityContent {


  /**
   * clearAndSetSemantics with an empty block replaces the semantics of the whole subtree, so
   * accessibility services see no nodes from TiviPlexRoot.
   */
  internal val rootWithoutSemantics: @Composable () -> Unit = {
      Box(
          modifier = Modifier
              .fillMaxSize()
              .clearAndSetSemantics {}
      ) {
          TiviPlexRoot()
      }
  }


  /**
   * Both factors multiply: a system fontScale of 1.2 and an app scale of 1.25 give 1.5, so 12.sp
   * text draws at 18 dp while dp-based padding and sizes keep the original density.
   */
  internal val rootWithAppFontScale: @Composable () -> Unit = {
      // Scales only the font size by the app's font scale, layout density stays the same
      val originalDensity: Density = LocalDensity.current
      val scaledDensity: Density = Density(originalDensity.density, originalDensity.fontScale * AppTheme.getFontScale())
      CompositionLocalProvider(LocalDensity provides scaledDensity, content = rootWithoutSemantics)
  }


  /**
   * The Boolean parameter matches the tile slot's signature; the body renders the same white icon
   * and label whatever its value.
   */
  internal val channelListTile: @Composable BoxScope.(Boolean) -> Unit = {
      Column(
          modifier = Modifier
              .fillMaxSize()
              .padding(8.dp),
          verticalArrangement = Arrangement.Center,
          horizontalAlignment = Alignment.CenterHorizontally
      ) {
          // contentDescription is null, so the label text below is the tile's only readable
          // content.
          Icon(
              imageVector = Icons.Default.FormatListBulleted,
              contentDescription = null,
              modifier = Modifier.size(30.dp),
              tint = Color.White
          )
          Spacer(modifier = Modifier.height(6.dp))
          // maxLines = 1 keeps the tile's layout to a single text line even when the app font
          // scale enlarges the label.
          Text(text = "Senderliste", color = Color.White, fontSize = 12.sp, maxLines = 1)
      }
  }


  /**
   * Built like channelListTile, with a settings icon and its own label.
   */
  internal val soundAndPictureTile: @Composable BoxScope.(Boolean) -> Unit = {
      Column(
          modifier = Modifier
              .fillMaxSize()
              .padding(8.dp),
          verticalArrangement = Arrangement.Center,
          horizontalAlignment = Alignment.CenterHorizontally
      ) {
          Icon(
              imageVector = Icons.Default.Settings,
              contentDescription = null,
              modifier = Modifier.size(30.dp),
              tint = Color.White
          )
          Spacer(modifier = Modifier.height(6.dp))
          Text(text = "Ton / Bild", color = Color.White, fontSize = 12.sp, maxLines = 1)
      }
  }


  /**
   * Black bold text, so it reads on a light button background.
   */
  internal val okLabel: @Composable RowScope.() -> Unit = {
      Text(text = "OK", color = Color.Black, fontWeight = FontWeight.Bold)
  }


  /**
   * Fills the header box and aligns icon and text to its start, 11 dp in from each side.
   */
  internal val continueWatchingHeader: @Composable BoxScope.() -> Unit = {
      Row(
          modifier = Modifier
              .fillMaxSize()
              .padding(horizontal = 11.dp),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically
      ) {
          // The tint comes from getAppAccent(), so this icon follows the app's accent colour while
          // the text stays white.
          Icon(
              imageVector = Icons.Default.PlayCircle,
              contentDescription = null,
              modifier = Modifier.size(16.dp),
              tint = getAppAccent()
          )
          Spacer(modifier = Modifier.width(8.dp))
          Text(
              text = "Weiterschauen",
              color = Color.White,
              fontSize = 12.sp
          )
      }
  }


  internal val trailerLabel: @Composable BoxScope.(Boolean) -> Unit = {
      Text(
          text = "Deutscher Trailer",
          modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
          color = Color.White,
          fontSize = 14.sp,
          fontWeight = FontWeight.Bold
      )
  }


  internal val backLabel: @Composable BoxScope.(Boolean) -> Unit = {
      Text(text = "Zurück", modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp), color = Color.LightGray, fontSize = 14.sp)
  }


  /**
   * Same text as trailerLabel, with a smaller font (13 sp instead of 14 sp) and less vertical
   * padding (10 dp instead of 12 dp), for tighter layouts.
   */
  internal val compactTrailerLabel: @Composable BoxScope.(Boolean) -> Unit = {
      Text(
          text = "Deutscher Trailer",
          modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
          color = Color.White,
          fontSize = 13.sp,
          fontWeight = FontWeight.Bold
      )
  }


  /**
   * Compact counterpart of backLabel, sized to pair with compactTrailerLabel.
   */
  internal val compactBackLabel: @Composable BoxScope.(Boolean) -> Unit = {
      Text(text = "Zurück", modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp), color = Color.LightGray, fontSize = 13.sp)
  }


  internal val saveAndLoadLabel: @Composable RowScope.() -> Unit = {
      Text(text = "Speichern & Laden", color = Color.Black, fontWeight = FontWeight.Bold)
  }


  /**
   * Light grey against saveAndLoadLabel's black bold, so the confirming action stands out.
   */
  internal val cancelLabel: @Composable RowScope.() -> Unit = {
      Text(text = "Abbrechen", color = Color.LightGray)
  }


  /**
   * The 6 dp spacer puts a gap above the audio track section heading in the lazy list.
   */
  internal val audioTrackHeader: @Composable LazyItemScope.() -> Unit = {
      Spacer(modifier = Modifier.height(6.dp))
      Text(text = "Tonspur", color = Color.LightGray, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
  }


  /**
   * Gray text at 13 sp, so it reads as secondary to the light grey section headers.
   */
  internal val noSelectionText: @Composable LazyItemScope.() -> Unit = {
      Text(text = "Keine Auswahl verfügbar", color = Color.Gray, fontSize = 13.sp)
  }


  /**
   * Built like audioTrackHeader, heading the subtitle section.
   */
  internal val subtitleHeader: @Composable LazyItemScope.() -> Unit = {
      Spacer(modifier = Modifier.height(6.dp))
      Text(text = "Untertitel", color = Color.LightGray, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
  }


  internal val noSubtitlesText: @Composable LazyItemScope.() -> Unit = {
      Text(text = "Dieser Stream enthält keine Untertitel", color = Color.Gray, fontSize = 12.sp)
  }
}
