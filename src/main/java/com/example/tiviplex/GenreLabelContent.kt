/*
 * Renders one genre string as white 11sp text with 10dp horizontal and 6dp vertical padding, and
 * exposes it through an invoke operator so an instance can be called like a composable inside a
 * box.
 */
package com.example.tiviplex

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class GenreLabelContent(
    private val genre: String
) {
    @Composable
    operator fun invoke(
        scope: BoxScope,
        isFocused: Boolean
    ) {
        Text(
            text = genre,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            color = Color.White,
            fontSize = 11.sp
        )
    }
}
