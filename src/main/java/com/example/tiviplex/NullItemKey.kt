package com.example.tiviplex

/**
 * A null key for every item makes the lazy list fall back to position-based keys.
 */
object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Nothing? = null
}
