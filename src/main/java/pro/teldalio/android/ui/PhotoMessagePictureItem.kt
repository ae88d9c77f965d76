package pro.teldalio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.teldalio.android.data.MediaFile
import pro.teldalio.android.data.Message
import pro.teldalio.android.data.Room

// Values a picture cell of a photo message reads from its message group.
class PhotoMessagePictureItem(
    val entries: List<Pair<Message, MediaFile>>,
    val onFile: (MediaFile) -> Unit,
    val onMenu: (Message, MessageContextAnchor) -> Unit,
    val anchor: MessageContextAnchor,
    val room: Room,
    val onReact: (Message) -> Unit,
    val uploadProgress: Map<String, Float>,
    val uploadQueued: Set<String>,
    val palette: Palette,
)

@Composable
operator fun PhotoMessagePictureItem.invoke (index: kotlin.Int): Unit { val block = run { 
    // Each entry pairs a message with one of its files; index must be within entries.
    val (message, file) = entries[index]
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // A long press shows the message menu at the shared anchor. A double tap reacts
        // only when the room's channel allows modify and otherwise does nothing. Upload state is
        // looked up by the message's rowId.
        MediaPreview(
            file,
            Modifier.fillMaxSize(),
            onFile = onFile,
            onContextMenu = { onMenu(message, anchor) },
            onTap = { if (room.channel.modify) onReact(message) },
            0.dp,
            pending = message.pending,
            failed = message.failure.isNotEmpty(),
            progress = uploadProgress[message.rowId],
            queued = message.rowId in uploadQueued,
        )
        // Declared after the preview so it draws on top, in the top-right corner; it opens the
        // same menu.
        IconButton(onClick = { onMenu(message, anchor) }, modifier = Modifier.align(Alignment.TopEnd).padding(3.dp).size(36.dp).background(palette.contextDim.copy(alpha = .58f), CircleShape)) { Icon(Icons.Outlined.MoreHoriz, null, tint = palette.background, modifier = Modifier.size(18.dp)) }
    }
} }
