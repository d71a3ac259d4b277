/*
 * Selects a season by writing its number into the shared selected-season state.
 */
package com.example.tiviplex

import androidx.compose.runtime.MutableIntState

internal class VodDetailSeasonSelect(
 private val sNum: Int,
 private val selectedSeason: MutableIntState
): Function0<Unit> {
    override fun invoke() {
      selectedSeason.intValue = sNum }
}
