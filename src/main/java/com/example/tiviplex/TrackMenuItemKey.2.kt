package com.example.tiviplex

private class TrackMenuItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<TrackOption>,
) : (Int) -> Any? {
    /**
     * Passes the index and its item to key; throws on a bad index.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
