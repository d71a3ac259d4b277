/*
 * Wraps a fixed progress value as a lambda that returns it unchanged.
 */
package com.example.tiviplex

internal class ProgressFraction(val progress: Float) : Function0<Float> {
    override fun invoke(): Float = progress
}
