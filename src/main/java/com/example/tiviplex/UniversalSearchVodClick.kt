/*
 * Click callback that hands its fixed VOD item to onSelectVod.
 */
package com.example.tiviplex

internal class UniversalSearchVodClick(
    private val onSelectVod: (VodItem) -> Unit,
    private val vod: VodItem,
) : () -> Unit {
    override fun invoke() {
        onSelectVod(vod)
    }
}
