/*
 * Returns null for each index after reading items, which throws out of range.
 */
package com.example.tiviplex

class AspectMenuContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(it: Int): Any? {
        items[it]
        return null
    }
}
