/*
 * Ignores its item and always returns null, so every item gets the same content type.
 */
package com.example.tiviplex

internal object CloudDetailEpisodeDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
