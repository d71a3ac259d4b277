package com.example.tiviplex

/**
 * Both callbacks default to no-ops, so listeners override only what they need.
 */
interface TiviPlayerListener {
    fun onState(state: Int) {}
    fun onError(text: String) {}
}
