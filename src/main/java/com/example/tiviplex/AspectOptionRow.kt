/*
 * Draws one row of an aspect-mode menu inside a caller-supplied box. The label fills the row, and
 * a check icon appears only when the row's own index equals the current aspect mode.
 */
package com.example.tiviplex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Radinnehåll för aspect-val, med bock när läget är valt. */
internal class AspectOptionRow(private val label: String, private val aspectMode: Int, private val i: Int) {
    @Composable
    fun BoxScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the label all the width the icon leaves, which pushes the icon to
            // the trailing edge.
            Text(label, modifier = Modifier.weight(1f), color = Color.White, fontSize = 14.sp)
            // For example, with aspectMode 2 only the row built with i = 2 draws the icon, and
            // every other row shows the label alone.
            if (aspectMode == i) {
                // With a null contentDescription the check mark gets no spoken label, so only the
                // visual tick marks the selection.
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = getAppAccent()
                )
            }
        }
    }
}
