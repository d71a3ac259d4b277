/*
 * Turns a grid index into the content type of the item at that index.
 */
package com.example.tiviplex

public class VodBrowserGridContentType(
 private val contentType: Function1<Any, Any?>,
 private val items: List<Any>
): Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
