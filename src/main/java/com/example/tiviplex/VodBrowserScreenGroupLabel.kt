/*
 * Renders the group name grp as white 13sp text on a single line, ending in an ellipsis when it
 * does not fit, with 12dp horizontal and 10dp vertical padding. It matches a composable slot that
 * is given a BoxScope.
 */
package com.example.tiviplex

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class VodBrowserScreenGroupLabel(
    private val grp: String
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxScope) {
        Text(
            grp,
            color = Color.White,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp))
    }
}
