package com.example.tiviplex

/**
 * Returns null for every item, so all items share one content type.
 */
object NoItemType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
