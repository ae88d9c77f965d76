/*
 * Small pieces of the conversation screen. There is an unread divider built on DatePill and a
 * header for forwarded messages. An album tile passes straight through to MediaPreview with square
 * corners. Two helpers leave selection mode and replay the newest row's arrival animation.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Forward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.MediaFile
import pro.teldalio.android.data.Message
import pro.teldalio.android.data.MessageRow

@Composable
fun UnreadMessagesDivider() {
    DatePill("Непрочитанные сообщения", Modifier.testTag("chat.unreadDivider"))
}

@Composable
fun ForwardedMessageHeader(m: Message, modifier: Modifier = Modifier) {
    // Non-forwarded messages render nothing, so callers can place this header in every bubble
    // without a check of their own.
    if (!m.forwarded) return
    val p = LocalPalette.current
    Row(modifier.padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // The icon has no content description because the text next to it already says the message
        // was forwarded.
        Icon(Icons.AutoMirrored.Outlined.Forward, null, Modifier.size(13.dp), tint = p.secondary)
        // A blank forwardedFrom gets a generic label, so an empty "from" name is never shown.
        Text(
            if (m.forwardedFrom.isBlank()) "Пересланное сообщение" else "Переслано от ${m.forwardedFrom}",
            color = p.secondary,
            fontSize = 12.sp,
            fontStyle = FontStyle.Italic,
        )
    }
}

/** One tile of an album in the generic bubble. */
@Composable
fun AlbumMediaTile(file: MediaFile, modifier: Modifier, onFile: (MediaFile) -> Unit, pending: Boolean, failed: Boolean, s: AppState) {
    // A corner radius of 0 lets album tiles sit edge to edge, with the rounding left to the
    // surrounding bubble.
    MediaPreview(file, modifier, onFile, cornerRadius = 0.dp, pending = pending, failed = failed)
}

/**
 * Both states are reset together, so leaving selection mode never keeps stale selected IDs for the
 * next selection.
 */
internal fun cancelSelection(selecting: MutableState<Boolean>, selectedIDs: MutableState<List<String>>) {
    selecting.value = false
    selectedIDs.value = emptyList()
}

/** Debug preview: scrolls to the newest row and plays its arrival again. */
internal fun replayArrival(list: LazyListState, arrivalPreview: MessageArrivalPreview, newest: List<MessageRow>) {
    // Item 0 holds the newest row. requestScrollToItem jumps there without animation before the
    // replay starts.
    list.requestScrollToItem(0)
    // With no rows, replay gets a null id.
    arrivalPreview.replay(newest.firstOrNull()?.id)
}
