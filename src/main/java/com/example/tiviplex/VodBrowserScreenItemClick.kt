/*
 * Calls onSelectItem with the vod captured at construction.
 */
package com.example.tiviplex

internal class VodBrowserScreenItemClick(
    private val onSelectItem: (VodItem) -> Unit,
    private val vod: VodItem
) : () -> Unit {
    override fun invoke() {
        onSelectItem(vod)
    }
}
