/*
 * Sets selectedGroup to grp on every call, writing the state even when that group is already
 * selected.
 */
package com.example.tiviplex

import androidx.compose.runtime.MutableState

internal class VodBrowserScreenGroupSelect(
    private val grp: String,
    private val selectedGroup: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        selectedGroup.value = grp
    }
}
