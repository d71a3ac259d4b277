/*
 * Draws a library section's title as one row that fills the enclosing box: a small icon tinted
 * with Amber, a gap, then the white title, left-aligned and vertically centred.
 */
package com.example.tiviplex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun BoxScope.SectionTitleItem(sec: PlexSectionInfo) {
    // Filling the box lets the caller's box set the item's size, and the horizontal padding keeps
    // the icon and text clear of its edges.
    Row(
        modifier = Modifier.fillMaxSize().padding(horizontal = 11.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null contentDescription makes the icon decorative for accessibility services, and the
        // title text beside it carries the section name.
        Icon(
            imageVector = Icons.Default.VideoLibrary,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Amber
        )
        Spacer(modifier = Modifier.width(8.dp))
        // Long titles stay on one line and end in an ellipsis instead of wrapping.
        Text(
            text = sec.title,
            color = Color.White,
            fontSize = 12.sp,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis
        )
    }
}
