/*
 * Turns key-down events from the fullscreen player into updates of shared Compose state: HUD
 * visibility, the quick channel drawer, the track menu and a typed channel number. The instance
 * serves as a plain (KeyEvent) -> Boolean callback, where true means the key was consumed and
 * false lets it go on to other handlers. What each key does depends on whether a VOD title is
 * playing (activeVodTitle not null) and whether the drawer is open. With the drawer open, up,
 * down, select, menu-type and digit keys are passed on.
 */
package com.example.tiviplex

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type

internal class PlayerBoxKeyHandler(
    private val fullscreenFocusRequester: FocusRequester,
    private val hudInteractionTick: MutableIntState,
    private val showQuickChannelDrawer: MutableState<Boolean>,
    private val showFullscreenHud: MutableState<Boolean>,
    private val showTrackMenu: MutableState<Boolean>,
    private val activeVodTitle: MutableState<String?>,
    private val numberEntry: MutableState<String>
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down is acted on, so each press is handled once and its key-up passes through
        // without touching the tick.
        if (event.type != KeyEventType.KeyDown) return false

        var handled = true
        // The tick rises on every key-down, including keys that are later returned as unhandled.
        hudInteractionTick.intValue = hudInteractionTick.intValue + 1

        when (event.key) {
            Key.DirectionUp -> {
                if (!showQuickChannelDrawer.value) showFullscreenHud.value = true else handled = false
            }
            Key.DirectionDown -> {
                if (!showQuickChannelDrawer.value) showFullscreenHud.value = true else handled = false
            }
            Key.DirectionLeft -> {
                if (activeVodTitle.value == null) {
                    // Outside VOD, left toggles the drawer; when it closes, focus goes back to the
                    // fullscreen target, and a failing focus request is ignored.
                    showQuickChannelDrawer.value = !showQuickChannelDrawer.value
                    if (!showQuickChannelDrawer.value) {
                        try {
                            fullscreenFocusRequester.requestFocus()
                        } catch (_: Exception) {}
                    }
                } else {
                    // In VOD, left and right first reveal the HUD, and once it is showing they are
                    // passed on.
                    if (!showFullscreenHud.value) showFullscreenHud.value = true else handled = false
                }
            }
            Key.DirectionRight -> {
                if (activeVodTitle.value != null) {
                    if (!showFullscreenHud.value) showFullscreenHud.value = true else handled = false
                } else {
                    handled = false
                }
            }
            Key.Menu, Key.Captions, Key.MediaAudioTrack, Key.Info -> {
                if (!showQuickChannelDrawer.value) {
                    showTrackMenu.value = true
                } else {
                    handled = false
                }
            }
            Key.DirectionCenter, Key.Enter -> {
                if (!showQuickChannelDrawer.value) {
                    showFullscreenHud.value = !showFullscreenHud.value
                } else {
                    handled = false
                }
            }
            else -> {
                // Digit keys from both the top row and the numeric keypad
                val digit = when (val code = event.key.nativeKeyCode) {
                    in android.view.KeyEvent.KEYCODE_0..android.view.KeyEvent.KEYCODE_9 ->
                        code - android.view.KeyEvent.KEYCODE_0
                    in android.view.KeyEvent.KEYCODE_NUMPAD_0..android.view.KeyEvent.KEYCODE_NUMPAD_9 ->
                        code - android.view.KeyEvent.KEYCODE_NUMPAD_0
                    else -> -1
                }
                if (digit >= 0 && activeVodTitle.value == null && !showQuickChannelDrawer.value) {
                    // Each digit is appended and only the last four are kept, so "1234" followed
                    // by 5 gives "2345".
                    numberEntry.value = (numberEntry.value + digit).takeLast(4)
                } else {
                    handled = false
                }
            }
        }
        return handled
    }
}
