/*
 * Writes grp to selectedGroup only when the current value differs by equals; a null current value
 * always differs, so it is replaced.
 */
package com.example.tiviplex

import androidx.compose.runtime.MutableState

internal class VodBrowserScreenGroupSelectIfChanged(
    private val grp: String,
    private val selectedGroup: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        if (selectedGroup.value != grp) selectedGroup.value = grp
    }
}
