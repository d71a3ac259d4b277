/*
 * Content-type function that ignores its item and always returns null.
 */
package com.example.tiviplex

object GenreNullType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
