/*
 * Turns key presses into player actions. Digits build up the shared typed number. Up and down step
 * streams through the view model. Left opens the channel list. Back closes open overlays before
 * the player, and Enter or center toggles the controls.
 */
package com.valvovik.one.ui

import android.view.KeyEvent.KEYCODE_0
import android.view.KeyEvent.KEYCODE_9
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type

internal class UnifiedPlayerKeyHandler(
    private val mainViewModel: MainViewModel?,
    private val onClose: () -> Unit,
    private val lastInteraction: MutableState<Long>,
    private val typedNumber: MutableState<String>,
    private val showControls: MutableState<Boolean>,
    private val showChannelList: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        var handled = false
        // Only KeyDown events act; key-up events return false and leave lastInteraction untouched.
        if (event.type == KeyEventType.KeyDown) {
            lastInteraction.value = System.currentTimeMillis()
            val keyCode = event.key.nativeKeyCode
            // Digit keys return true at once and never reach the when below; for example,
            // KEYCODE_7 minus KEYCODE_0 is 7, so "7" is appended.
            if (keyCode in KEYCODE_0..KEYCODE_9) { typedNumber.value += (keyCode - KEYCODE_0).toString(); return true }
            when (event.key) {
                Key.DirectionUp -> { mainViewModel?.playPreviousStream(); showControls.value = true; handled = true }
                Key.DirectionDown -> { mainViewModel?.playNextStream(); showControls.value = true; handled = true }
                Key.DirectionLeft -> { showChannelList.value = true; handled = true }
                // Back removes one layer per press: first the channel list, then the controls, and
                // only then does it call onClose.
                Key.Back -> {
                    if (showChannelList.value) { showChannelList.value = false; handled = true }
                    else if (showControls.value) { showControls.value = false; handled = true }
                    else { onClose(); handled = true }
                }
                Key.Enter, Key.DirectionCenter -> { showControls.value = !showControls.value; handled = true }
                else -> { showControls.value = true }
            }
        }
        return handled
    }
}
