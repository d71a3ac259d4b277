package com.example.tiviplex

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class VodDetailSeasonLabel(
 private val sNum: Int
): Function4<BoxScope, Boolean, Composer?, Int, Unit> {
    /**
     * The label is white and bold whether focused or not, because the focused flag is not used
     * here.
     */
    override fun invoke(scope: BoxScope, focused: Boolean, composer: Composer?, changed: Int) {
      /*composable*/{
        Text(text = "Staffel $sNum", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp))
      }
    }
}
