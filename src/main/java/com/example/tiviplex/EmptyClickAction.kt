/*
 * Shared no-op callback: invoking it does nothing and returns Unit.
 */
package com.example.tiviplex

object EmptyClickAction : () -> Unit {
    override fun invoke() = Unit
}
