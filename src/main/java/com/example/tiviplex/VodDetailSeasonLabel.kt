/*
 * Draws a season button's caption as white bold text reading Staffel followed by the season
 * number.
 */
package com.example.tiviplex

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class VodDetailSeasonLabel(
 private val sNum: Int
){
    @Composable
    operator fun invoke(scope: BoxScope, focused: Boolean) {
      run {
        // The focused flag is not used, so the label looks the same with or without focus.
        Text(text = "Staffel $sNum", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp))
      }
    }
}
