/*
 * Turns a per-item content-type function into an index-based one by looking up items by position.
 */
package com.example.tiviplex

/** Innehållstyp för LazyRow-element utifrån index. */
internal class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
