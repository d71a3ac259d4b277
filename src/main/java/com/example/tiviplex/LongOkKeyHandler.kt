package com.example.tiviplex

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Long OK on the D-pad: a held OK sends repeated key-downs; the first repeat calls [onLongOk] once
 * and the key-up that ends the press is consumed, so no click follows. A short press passes
 * through untouched.
 */
internal class LongOkKeyHandler(private val onLongOk: () -> Unit) : (KeyEvent) -> Boolean {
    private var fired = false

    override fun invoke(event: KeyEvent): Boolean {
        if (event.key != Key.DirectionCenter && event.key != Key.Enter && event.key != Key.NumPadEnter) return false
        return when (event.type) {
            KeyEventType.KeyDown -> if (event.nativeKeyEvent.repeatCount > 0) {
                if (!fired) {
                    fired = true
                    onLongOk()
                }
                true
            } else false
            KeyEventType.KeyUp -> if (fired) {
                fired = false
                true
            } else false
            else -> false
        }
    }
}
