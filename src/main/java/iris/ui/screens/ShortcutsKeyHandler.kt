/*
 * ShortcutsKeyHandler acts only on key-down events: Ctrl or Meta shortcuts open overlays, Escape
 * dismisses things, and slash focuses the composer. currentChannel and slashDrawerOpen are plain
 * values fixed when the handler is built, so a new handler is needed to see changes to them. The
 * MutableState flags are read fresh on each event. Returning false leaves the event for other
 * handlers.
 */
package iris.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import iris.protocol.ChannelInfo

/** Handles the chat screen's keyboard shortcuts; returns true when the key event was consumed. */
internal class ShortcutsKeyHandler(
    private val currentChannel: ChannelInfo?,
    private val slashDrawerOpen: Boolean,
    private val composerFocusRequester: FocusRequester,
    private val showSearch: MutableState<Boolean>,
    private val showPicker: MutableState<Boolean>,
    private val showPalette: MutableState<Boolean>,
    private val showNewChannel: MutableState<Boolean>,
    private val showNewThread: MutableState<Boolean>,
    private val showSettings: MutableState<Boolean>,
    private val input: MutableState<String>,
    private val composerFocused: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Key-up and other event types are ignored, so each press acts once.
        if (e.type != KeyEventType.KeyDown) return false
        // Ctrl and Meta are treated alike, so one set of shortcuts serves both modifier
        // conventions.
        val modShortcut = e.isCtrlPressed || e.isMetaPressed
        // This is computed before any branch runs, so the Escape and slash checks see the overlay
        // state from before this event.
        val anyOverlayOpen = showSearch.value || showPicker.value ||
            showPalette.value || showNewChannel.value ||
            showNewThread.value || showSettings.value
        // Branches are tested in order and the first match wins.
        when {
            // Opening one overlay does not close the others, so several flags can be true at once
            // until Escape clears them all.
            modShortcut && e.key == Key.N -> {
                showNewChannel.value = true
                return true
            }
            modShortcut && e.key == Key.T -> {
                // Ctrl+T is consumed even when no dialog opens, that is, with no channel or a
                // non-default channel.
                if (currentChannel != null && currentChannel.isDefault) {
                    showNewThread.value = true
                }
                return true
            }
            modShortcut && e.key == Key.F -> {
                showSearch.value = true
                return true
            }
            modShortcut && e.key == Key.K -> {
                showPalette.value = true
                return true
            }
            e.key == Key.Escape && slashDrawerOpen -> {
                // Escape with the slash drawer open only empties the input, and any open overlays
                // stay open.
                input.value = ""
                return true
            }
            e.key == Key.Escape && anyOverlayOpen -> {
                showSearch.value = false
                showPicker.value = false
                showPalette.value = false
                showNewChannel.value = false
                showNewThread.value = false
                showSettings.value = false
                return true
            }
            // Slash is taken only when the composer is unfocused and no overlay is open, so typing
            // "/" into a text field passes through.
            e.key == Key.Slash && !composerFocused.value && !anyOverlayOpen -> {
                composerFocusRequester.requestFocus()
                return true
            }
        }
        // Unmatched keys, such as plain letters, are left unconsumed.
        return false
    }
}
