/*
 * Returns the same fixed progress value on every invoke.
 */
package com.example.tiviplex

class ConstantProgress(private val pct: Float) : Function0<Float> {
    override fun invoke(): Float = pct
}
