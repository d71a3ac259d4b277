/*
 * Supplies four composable lambdas that draw white text labels for buttons. Each lambda runs with
 * a BoxScope receiver and takes a Boolean that it ignores, so a label looks the same for either
 * value.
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

// Button labels shown inside the GlassFocusCard buttons of the legal screens.
internal object LegalButtonLabels {
   /**
    * The accept label is styled apart from the rest, with 24 dp horizontal and 12 dp vertical
    * padding and 15 sp SemiBold text, while the other three use 14 dp padding on all sides and 14
    * sp text at the default weight.
    */
   internal val acceptLabel: @Composable BoxScope.(Boolean) -> Unit = { _ ->
      Text(
         text = "Verstanden und weiter",
         modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
         color = Color.White,
         fontSize = 15.sp,
         fontWeight = FontWeight.SemiBold
      )
   }

   internal val cancelLabel: @Composable BoxScope.(Boolean) -> Unit = { _ ->
      Text(
         text = "Abbrechen",
         modifier = Modifier.padding(14.dp),
         color = Color.White,
         fontSize = 14.sp
      )
   }

   /**
    * This label matches aboutCloseLabel in text and styling. Because the two are separate values,
    * editing one leaves the other unchanged.
    */
   internal val licenseCloseLabel: @Composable BoxScope.(Boolean) -> Unit = { _ ->
      Text(
         text = "Schlie\u00dfen",
         modifier = Modifier.padding(14.dp),
         color = Color.White,
         fontSize = 14.sp
      )
   }

   internal val aboutCloseLabel: @Composable BoxScope.(Boolean) -> Unit = { _ ->
      Text(
         text = "Schlie\u00dfen",
         modifier = Modifier.padding(14.dp),
         color = Color.White,
         fontSize = 14.sp
      )
   }
}
