package com.example.tiviplex

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Handles a left key press: moves focus left, or opens the sidebar when focus cannot move further.
internal class LeftMovesFocusOrSidebar(
    private val fm: FocusManager,
    private val onOpenSidebar: () -> Unit
) : (KeyEvent) -> Boolean {
    /**
     * Key-up events and other keys return false and pass through.
     */
    override operator fun invoke(ev: KeyEvent): Boolean =
        if (ev.type == KeyEventType.KeyDown && ev.key == Key.DirectionLeft) {
            // moveFocus returns false when nothing focusable lies left.
            if (!fm.moveFocus(FocusDirection.Left)) onOpenSidebar()
            // Returning true consumes the press in both cases, so no other handler also acts on
            // it.
            true
        } else false
}
