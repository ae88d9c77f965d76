/*
 * When the effect is disposed, sets the anchor of the open context menu visible again; if no menu
 * is open, nothing happens.
 */
package pro.teldalio.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class MessageContextDisposable(private val menu: MutableState<MessageContextSelection?>) : DisposableEffectResult {
    override fun dispose() {
        menu.value?.anchor?.hidden = false
    }
}
