package com.example.tiviplex

/**
 * Key function that ignores its item and always returns null.
 */
public object VodBrowserNoKey: Function1<Any, Any?> {
    override fun invoke(item: Any): Any? {
        return null
    }
}
