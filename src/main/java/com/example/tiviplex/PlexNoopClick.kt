/*
 * Shared click callback that does nothing when it is invoked.
 */
package com.example.tiviplex

internal object PlexNoopClick : Function0<Unit> {
    override fun invoke() {
    }
}
