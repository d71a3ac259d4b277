/*
 * Draws the inside of a subtitle row: the subtitle label in single-line white 14sp text and, when
 * the subtitle is active, an 18dp check icon tinted with the app accent. The row fills its box,
 * keeps 12dp horizontal padding and centers both children vertically.
 */
package com.example.tiviplex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SubtitleOptionRowContent(private val option: TrackOption) {
    @Composable
    operator fun invoke(
        scope: androidx.compose.foundation.layout.BoxScope
    ) {
        androidx.compose.foundation.layout.Row(
    modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
) {
    // With weight 1f, the label takes whatever width the icon leaves, so an overlong label is cut
    // with an ellipsis and the check icon stays visible.
    androidx.compose.material3.Text(
        option.label,
        modifier = Modifier.weight(1f),
        color = Color.White,
        fontSize = 14.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        softWrap = false
    )
    // When the subtitle is not selected, no icon is drawn and the label can use the full padded
    // width.
    if (option.selected) {
        androidx.compose.material3.Icon(
            Icons.Default.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = getAppAccent()
        )
    }
}
    }
}
