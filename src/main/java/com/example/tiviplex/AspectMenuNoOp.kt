package com.example.tiviplex

/** No-op för aspect-rad. */
internal object AspectMenuNoOp : () -> Unit {
    /**
     * Empty body; a single stateless instance is shared by every use.
     */
    override fun invoke() {}
}
