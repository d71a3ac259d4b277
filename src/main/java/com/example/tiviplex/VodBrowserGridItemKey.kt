/*
 * Turns a grid index into the key of the item at that index.
 */
package com.example.tiviplex

public class VodBrowserGridItemKey(
 private val key: Function1<Any?, Any>,
 private val items: List<Any>
): Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
