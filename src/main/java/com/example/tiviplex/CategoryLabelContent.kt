/*
 * Draws one category label inside a box: an icon picked by comparing the category string with the
 * favorites and recent constants, then the name in white, laid out left to right and centered
 * vertically.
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
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Star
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
internal fun BoxScope.CategoryLabelContent(cat: String) {
    Row(Modifier.fillMaxSize().padding(horizontal = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The match is plain string equality, so any category named exactly CAT_FAV or CAT_RECENT
        // gets the star or history icon; all other names fall back to the folder.
        val ico = when { cat == CAT_FAV -> Icons.Default.Star; cat == CAT_RECENT -> Icons.Default.History; else -> Icons.Default.Folder }
        // Only the favorites label gets its own fixed opaque tint. Every other category uses
        // getAppAccent().
        val icoColor = if (cat == CAT_FAV) Amber else getAppAccent()
        // With a null content description the icon is silent to accessibility services; the name
        // beside it carries the meaning.
        Icon(ico, null, Modifier.size(15.dp), tint = icoColor)
        Spacer(Modifier.width(6.dp))
        // Long names are cut to one line ending in an ellipsis instead of wrapping.
        Text(cat, Modifier, Color.White, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}
