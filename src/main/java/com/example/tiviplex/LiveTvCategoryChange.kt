/*
 * When invoked, reports its fixed category to the change listener.
 */
package com.example.tiviplex

internal class LiveTvCategoryChange(
    private val onSelectedCategoryChange: (String) -> Unit,
    private val cat: String
) : () -> Unit {
    override fun invoke() {
        onSelectedCategoryChange(cat)
    }
}
