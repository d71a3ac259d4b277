/*
 * Maps a list index to a content type by applying the function to that item.
 */
package com.example.tiviplex

class ItemContentTypeFunction(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = contentType(items[index])
}
