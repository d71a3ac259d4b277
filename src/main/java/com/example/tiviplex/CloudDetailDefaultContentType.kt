package com.example.tiviplex

/**
 * Content type function that always yields null, whatever item is passed.
 */
object CloudDetailDefaultContentType : (Any?) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Any? = null
}
