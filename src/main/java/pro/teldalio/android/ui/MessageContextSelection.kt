/*
 * Bundles a message with its bounds, an optional image and its anchor.
 */
package pro.teldalio.android.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import pro.teldalio.android.data.Message

data class MessageContextSelection(
    val message: Message,
    val bounds: Rect,
    val image: ImageBitmap?,
    val anchor: MessageContextAnchor,
)
