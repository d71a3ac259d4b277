/*
 * Shared no-argument callback that has no effect when invoked.
 */
package com.example.tiviplex

internal object EmptyTrackAction : () -> Unit {
    override fun invoke() { }
}
