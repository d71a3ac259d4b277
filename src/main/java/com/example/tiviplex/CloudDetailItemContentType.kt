/*
 * Both classes turn a function of an item into a function of an index by looking the index up in
 * the held list. An out-of-range index throws from List.get.
 */
package com.example.tiviplex

/** Hilfsklasse für itemKey */
class CloudDetailItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}

/** Hilfsklasse für contentType */
class CloudDetailItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
