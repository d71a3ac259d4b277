package com.example.tiviplex

/** No-op för audio-rad. */
internal object TrackOptionNoOp : () -> Unit {
    /**
     * Empty body; a single stateless instance is shared by every use.
     */
    override fun invoke() {}
}
