package com.example.tiviplex

/**
 * Content type function that ignores its item and always returns null.
 */
public object VodBrowserNullType: Function1<Any, Any?> {
    override fun invoke(item: Any): Any? {
        return null
    }
}
