package com.example.tiviplex

/** Nyckel för LazyRow-element utifrån index. */
internal class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        // i must be a valid index into items, or this throws.
        return key(items[i])
    }
}
