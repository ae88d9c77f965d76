package pro.teldalio.android.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.MediaFile
import pro.teldalio.android.data.Message

// Values a picture cell of a message bubble reads from its bubble.
class MessageBubblePictureContent(
    val message: Message,
    val pictures: List<MediaFile>,
    val onFile: (MediaFile) -> Unit,
    val state: AppState,
)

@Composable
operator fun MessageBubblePictureContent.invoke (index: kotlin.Int): Unit { val block = run { 
    // index must be within pictures; this is a plain list lookup with no bounds check.
    val file = pictures[index]
    // A deleted message whose media is gone shows a placeholder instead of the preview
    if (message.deleted && (file.expired() || file.url.isBlank())) {
        DeletedMediaUnavailable()
    } else {
        // Upload queue and progress are looked up by the message's rowId, so every picture of one
        // message shows the same upload state.
        MediaPreview(file, Modifier.fillMaxSize(), onFile, pending = message.pending, failed = message.failure.isNotEmpty(), queued = message.rowId in state.uploadQueued, progress = state.uploadProgress[message.rowId])
    }
} }
