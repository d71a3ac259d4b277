/*
 * Returns the pct captured at construction, so every call yields the same Float.
 */
package com.example.tiviplex

internal class VodBrowserScreenPctProvider(
    private val pct: Float
) : () -> Float {
    override fun invoke(): Float = pct
}
