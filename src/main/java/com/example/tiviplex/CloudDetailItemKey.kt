package com.example.tiviplex

/**
 * Key function that always yields null, whatever item is passed.
 */
object CloudDetailDefaultItemKey : (Any?) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Any? = null
}
