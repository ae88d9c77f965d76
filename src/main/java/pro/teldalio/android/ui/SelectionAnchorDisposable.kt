/*
 * On dispose, sets the current selection's anchor back to not hidden, and does nothing when there
 * is no selection or no anchor.
 */
package pro.teldalio.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class SelectionAnchorDisposable(
    private val selectionState: MutableState<MessageContextSelection?>,
) : DisposableEffectResult {
    override fun dispose() {
        selectionState.value?.anchor?.hidden = false
    }
}
