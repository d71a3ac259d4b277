/*
 * Removes the health listener from the player when the owning Compose effect is disposed.
 */
package com.example.tiviplex

import androidx.compose.runtime.DisposableEffectResult

class PlayerListenerDisposer(
    private val player: TiviPlayer,
    private val listener: PlayerHealthListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
