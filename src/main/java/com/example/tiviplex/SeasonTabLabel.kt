/*
 * Supplies a composable label for a season tab that reads "Staffel" followed by the season number,
 * in amber when that season is selected and white otherwise.
 */
package com.example.tiviplex

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The lambda reads selectedSeason.intValue during composition, so Compose recomposes the label
 * whenever the selection changes and the color updates without building a new instance.
 */
internal class SeasonTabLabel(
    private val seasonNumber: Int,
    private val selectedSeason: MutableIntState,
) {
    // Label for a season tab; the selected season is highlighted.
    val content: @Composable BoxScope.() -> Unit = {
        Text(
            text = "Staffel $seasonNumber",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
            color = if (selectedSeason.intValue == seasonNumber) Amber else Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
