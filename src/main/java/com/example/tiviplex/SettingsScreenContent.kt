/*
 * Supplies the settings screen's item content as ready-made composable lambdas. Each setting row
 * reads its current value from AppTheme, shows it through SettingRow, and on click writes the next
 * value back through the matching AppTheme update function. Switch-like rows flip a Boolean, while
 * list-like rows step an index forward and wrap around with modulo. The BoxScope lambdas only draw
 * button labels; the caller that receives them supplies the clickable card around them.
 */
package com.example.tiviplex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content lambdas shared by the settings screen's list items and focus cards.
internal object SettingsScreenContent {

    /**
     * The LazyItemScope receiver lets these values be passed straight in as list items; this one
     * is fixed hint text with no state.
     */
    val providerEditHint: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            "OK auf einen Anbieter = bearbeiten (Name, Server, Benutzername, Passwort, EPG, löschen). Das Pfeil-Symbol lädt den Anbieter neu bzw. aktiviert ihn.",
            color = Color(0xFF8FA3BF), fontSize = 11.sp
        )
    }

    val accentColorPicker: @Composable (LazyItemScope.() -> Unit) = {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Akzentfarbe", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each accent is destructured into a display name and a colour value, and its
                // position idx is what AppTheme stores as the selection.
                AppTheme.accents.forEachIndexed { idx, (name, hex) ->
                    val accentColor = Color(hex)
                    // weight(1f) splits the row width evenly, so every extra accent makes each
                    // card narrower.
                    GlassFocusCard(
                        onClick = { AppTheme.updateAccent(idx) },
                        isSelected = AppTheme.accentIndex == idx,
                        accent = accentColor,
                        modifier = Modifier.weight(1f)
                    ) {
                        Column(
                            Modifier.fillMaxWidth().padding(vertical = 10.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Selection is shown twice, through the card's isSelected and as a 3dp
                            // white ring on the swatch; unselected swatches get a 0dp border.
                            Box(
                                Modifier.size(26.dp).background(accentColor, CircleShape)
                                    .border(if (AppTheme.accentIndex == idx) 3.dp else 0.dp, Color.White, CircleShape)
                            )
                            Spacer(Modifier.height(4.dp))
                            Text(name, color = Color.White, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }

    /**
     * The label lookup needs fontScaleIndex to lie within fontScaleLabels, or indexing throws.
     */
    val fontSizeRow: @Composable (LazyItemScope.() -> Unit) = {
        SettingRow("Schriftgröße", "Gilt für die ganze App", AppTheme.fontScaleLabels[AppTheme.fontScaleIndex]) {
            // Each click steps to the next scale and wraps around: with three labels, index 2
            // becomes (2 + 1) % 3 = 0.
            AppTheme.updateFontScale((AppTheme.fontScaleIndex + 1) % AppTheme.fontScaleLabels.size)
        }
    }

    val allChannelsHint: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            "„Alle Sender“ behält die Original-Reihenfolge, blendet aber ausgeblendete Kategorien und Sender aus.",
            color = Color(0xFF8FA3BF), fontSize = 11.sp
        )
    }

    /**
     * The click handler reads and writes the same flag the value text shows ("An"/"Aus"), so the
     * row always displays the state that the next click will invert.
     */
    val autoFrameRateRow: @Composable (LazyItemScope.() -> Unit) = {
        SettingRow(
            "Auto-Framerate", "Passt die TV-Bildrate an das Video an (weniger Ruckeln bei Filmen)",
            if (AppTheme.autoFrameRate) "An" else "Aus"
        ) { AppTheme.updateAutoFrameRate(!AppTheme.autoFrameRate) }
    }

    /**
     * Cycles through densityLabels in the same wrap-around way as the font size row, with the same
     * bounds requirement on densityIndex.
     */
    val listDensityRow: @Composable (LazyItemScope.() -> Unit) = {
        SettingRow(
            "Listendichte", "Höhe der Zeilen in der Senderliste",
            AppTheme.densityLabels[AppTheme.densityIndex]
        ) { AppTheme.updateDensity((AppTheme.densityIndex + 1) % AppTheme.densityLabels.size) }
    }

    /**
     * When the flag is false, the value text says playback starts on the first channel in the
     * list.
     */
    val startChannelRow: @Composable (LazyItemScope.() -> Unit) = {
        SettingRow(
            "Beim Start", "Welcher Sender beim Öffnen der App läuft",
            if (AppTheme.startWithLastChannel) "Zuletzt gesehener Sender" else "Erster Sender der Liste"
        ) { AppTheme.updateStartWithLastChannel(!AppTheme.startWithLastChannel) }
    }

    /**
     * Toggles whether player measurements are shown at the top left of the player.
     */
    val playerDiagnosticsRow: @Composable (LazyItemScope.() -> Unit) = {
        SettingRow(
            "Player-Diagnose",
            "Blendet oben links Messwerte des Players ein (zur Fehlersuche)",
            if (AppTheme.showPlayerStats) "An" else "Aus"
        ) { AppTheme.updatePlayerStats(!AppTheme.showPlayerStats) }
    }

    /**
     * A single flag selects between 24-hour and 12-hour AM/PM times in the TV guide.
     */
    val timeFormatRow: @Composable (LazyItemScope.() -> Unit) = {
        SettingRow("Zeitformat", "Uhrzeiten im TV-Guide", if (AppTheme.time24) "24 Stunden" else "12 Stunden (AM/PM)") {
            AppTheme.updateTime24(!AppTheme.time24)
        }
    }

    /**
     * The lambda's Boolean argument is not read, so this label looks the same whatever the caller
     * passes.
     */
    val deleteLabel: @Composable (BoxScope.(Boolean) -> Unit) = {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The content description is null because the text beside the icon already names the
            // action.
            Icon(Icons.Default.Delete, null, Modifier.size(18.dp), tint = Red)
            Spacer(Modifier.width(6.dp))
            Text("Löschen", color = Red, fontWeight = FontWeight.Bold, fontSize = 14.sp)
        }
    }

    val clearCancelLabel: @Composable (BoxScope.(Boolean) -> Unit) = {
        Text(
            "Abbrechen",
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
            color = Color.LightGray, fontSize = 14.sp
        )
    }

    /**
     * Uses a larger icon, wider spacing and larger text than deleteLabel, so it reads as a primary
     * action.
     */
    val clearAllButton: @Composable (BoxScope.(Boolean) -> Unit) = {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Delete, null, Modifier.size(22.dp), tint = Red)
            Spacer(Modifier.width(10.dp))
            Text("Alle lokalen Caches & Anbieter löschen", color = Red, fontWeight = FontWeight.Bold, fontSize = 15.sp)
        }
    }

    /**
     * Draws the same gray cancel text and padding as clearCancelLabel, but is a separate value.
     */
    val layoutCancelLabel: @Composable (BoxScope.(Boolean) -> Unit) = {
        Text(
            "Abbrechen",
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
            color = Color.LightGray, fontSize = 14.sp
        )
    }

    /**
     * Cyan, bold text and wider horizontal padding set the confirm label apart from the gray
     * cancel label beside it.
     */
    val layoutDoneLabel: @Composable (BoxScope.(Boolean) -> Unit) = {
        Text(
            "Fertig",
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 12.dp),
            color = Cyan, fontSize = 14.sp, fontWeight = FontWeight.Bold
        )
    }

    /**
     * Built like clearAllButton, but with the add icon and Amber in place of Red.
     */
    val addProviderButton: @Composable (BoxScope.(Boolean) -> Unit) = {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Add, null, Modifier.size(22.dp), tint = Amber)
            Spacer(Modifier.width(10.dp))
            Text("Anbieter hinzufügen", color = Amber, fontWeight = FontWeight.Bold, fontSize = 15.sp)
        }
    }
}
