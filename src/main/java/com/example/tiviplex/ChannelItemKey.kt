/*
 * Builds each lazy-list key by passing the index and its channel to the key function.
 */
package com.example.tiviplex

class ChannelItemKey(
    private val key: (Int, TvChannel) -> String,
    private val items: List<TvChannel>
) : Function1<Int, String> {
    override fun invoke(index: Int): String {
        return key(index, items[index])
    }
}
