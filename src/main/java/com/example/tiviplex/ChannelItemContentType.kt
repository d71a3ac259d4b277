/*
 * Gives every index the same content type, so all rows share one type.
 */
package com.example.tiviplex

class ChannelItemContentType(private val items: List<TvChannel>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = "channel"
}
