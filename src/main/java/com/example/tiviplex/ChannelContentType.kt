package com.example.tiviplex

class ChannelContentType(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * The cast throws for any item that is not a TvChannel.
     */
    override fun invoke(index: Int): Any? {
        // Every channel row shares the same content type.
        items[index] as TvChannel
        return "channel"
    }
}
