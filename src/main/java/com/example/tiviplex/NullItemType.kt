package com.example.tiviplex

/**
 * A null content type for every item puts all items in one type.
 */
object NullItemType : Function1<Any?, Nothing?> {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Nothing? = null
}
