/*
 * Pointer-input handler that hides the software keyboard on each tap; with a null controller, taps
 * are detected but nothing happens.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController

private class TapToHideKeyboard(
    private val keyboard: SoftwareKeyboardController?
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Keeps handling taps until the pointer-input block is cancelled.
        detectTapGestures(onTap = { keyboard?.hide() })
    }
}
