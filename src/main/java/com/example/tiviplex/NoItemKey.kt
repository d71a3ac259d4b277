package com.example.tiviplex

/**
 * Returns null for every item, leaving the lazy list to key items by position.
 */
object NoItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
