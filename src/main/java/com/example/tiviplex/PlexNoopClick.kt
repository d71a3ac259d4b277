package com.example.tiviplex

/**
 * Stateless click handler that does nothing; one shared instance serves every caller.
 */
private object PlexNoopClick : Function0<Unit> {
    override fun invoke() {
    }
}
