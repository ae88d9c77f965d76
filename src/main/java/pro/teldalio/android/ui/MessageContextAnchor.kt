/*
 * Pairs a graphics layer with plain bounds and a hidden flag; only hidden is Compose state.
 */
package pro.teldalio.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.layer.GraphicsLayer

class MessageContextAnchor(val layer: GraphicsLayer) {
    var bounds = Rect.Zero
    var hidden by mutableStateOf(false)
}
