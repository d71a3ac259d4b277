/*
 * A shared callback that does nothing when invoked and returns Unit.
 */
package com.example.tiviplex

object NoOpCallback : Function0<Unit> {
    override fun invoke() = Unit
}
