package com.example.tiviplex

/** Väljer aspect-läge [i] via [onAspect]. */
internal class AspectSelectAction(private val onAspect: (Int) -> Unit, private val i: Int) : () -> Unit {
    override fun invoke() {
        // Passes the index fixed at construction, whatever the current selection is.
        onAspect(i)
    }
}
