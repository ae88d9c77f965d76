/*
 * Draws one chat-list row and the pinned-order variant of it, plus the list's "load older" button
 * and its empty-state text. The base ChatRow reports its window bounds through onAnchor on every
 * layout. A tap calls onClick and a long press calls onLongPress. The row shows the avatar, a
 * title line, a preview line, optional tags and then a trailing slot. The second ChatRow wraps the
 * first. When pinInteraction is on, taps do nothing and the trailing slot holds up and down
 * buttons and a drag handle that report moves to the caller.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DragHandle
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.roundToIntRect
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.Settings
import pro.teldalio.android.data.isMutedAt

/** One chat of a list: avatar, name, last message, time, unread count and tags. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatRow(
    room: Room,
    settings: Settings,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
    onAnchor: (IntRect) -> Unit,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val p = LocalPalette.current
    // onGloballyPositioned runs again after each layout change, so the rectangle passed to
    // onAnchor follows the row's current place in the window, rounded to whole pixels.
    Row(
        Modifier.fillMaxWidth()
            .onGloballyPositioned { onAnchor(it.boundsInWindow().roundToIntRect()) }
            .combinedClickable(onClick = onClick, onLongClick = onLongPress)
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .testTag("chatList.room.${room.key}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Avatar(room, 52.dp)
        // The weight makes this column take all width left after the avatar and the trailing slot,
        // so the name and preview ellipsize instead of pushing the trailing content off screen.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The pin icon is added only for pinned rooms, so unpinned names start flush left.
                if (room.pinned) Icon(Icons.Outlined.PushPin, "Закреплён", Modifier.size(14.dp), tint = p.secondary)
                Text(
                    room.name,
                    Modifier.weight(1f),
                    color = p.text,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The same isMutedAt() check also greys the unread badge below, so the icon and
                // the badge colour always agree.
                if (room.isMutedAt()) Icon(Icons.Outlined.NotificationsOff, "Без звука", Modifier.size(14.dp), tint = p.secondary)
                // The time is in seconds and is turned into milliseconds for Date. A missing last
                // message, or a time of 0 or below, shows no timestamp.
                room.last?.time?.takeIf { it > 0 }?.let {
                    Text(SimpleDateFormat("dd.MM HH:mm", Locale("ru")).format(Date(it * 1000)), color = p.secondary, fontSize = 12.sp)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The preview is "author: text", or only the text when there is no author. With no
                // last message at all it is empty.
                Text(
                    room.lastMessageAuthor?.let { "$it: " }.orEmpty() + room.last?.text.orEmpty(),
                    Modifier.weight(1f),
                    color = p.secondary,
                    fontSize = 14.sp,
                    maxLines = room.previewLineLimit(room.tags.isNotEmpty()),
                    overflow = TextOverflow.Ellipsis,
                )
                // The badge appears only for a positive unread count. It uses the secondary colour
                // for muted rooms and the accent colour otherwise.
                if (room.unread > 0) Text(
                    room.unread.toString(),
                    Modifier.background(if (room.isMutedAt()) p.secondary else p.accent, CircleShape)
                        .padding(horizontal = 7.dp, vertical = 2.dp)
                        .testTag("chatList.unread.${room.key}"),
                    color = androidx.compose.ui.graphics.Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            if (room.tags.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                room.tags.forEach { Text(it.name, color = tagTint(it.color), fontSize = 11.sp, maxLines = 1) }
            }
        }
        // The trailing slot comes last and unweighted, so it keeps its natural width at the row's
        // end.
        trailing()
    }
}

/** The chat list's shape: in pinned-order mode the row moves up and down instead of opening. */
@Composable
fun ChatRow(
    room: Room,
    settings: Settings,
    onClick: () -> Unit,
    onPinToggle: (Int) -> Unit,
    onOpenMenu: () -> Unit,
    pinBusy: Boolean,
    pinInteraction: Boolean,
    onOpenMenuAnchor: (IntRect) -> Unit,
    onPinDragEnd: (Float) -> Boolean,
) = ChatRow(
    room = room,
    settings = settings,
    onClick = if (pinInteraction) ({}) else onClick,
    onLongPress = onOpenMenu,
    onAnchor = onOpenMenuAnchor,
) {
    if (pinInteraction) {
        // The accumulated drag offset is remembered for the row, so it survives recompositions
        // while a drag is in progress.
        val dragged = remember { mutableFloatStateOf(0f) }
        // Each delta is added to the running offset, and onPinDragEnd gets the total. For example,
        // deltas of 20 and then 25 pass 20 and then 45. If the callback returns true, the offset
        // restarts at 0, so the next move is measured from the new position.
        val drag = rememberDraggableState { delta ->
            dragged.floatValue += delta
            if (onPinDragEnd(dragged.floatValue)) dragged.floatValue = 0f
        }
        // -1 moves the room up and 1 moves it down. Both buttons are disabled while pinBusy is
        // true, so a second move can't start before the first ends.
        OrderButton(Icons.Outlined.KeyboardArrowUp, "Выше", !pinBusy, "chatList.order.up.${room.key}") { onPinToggle(-1) }
        OrderButton(Icons.Outlined.KeyboardArrowDown, "Ниже", !pinBusy, "chatList.order.down.${room.key}") { onPinToggle(1) }
        // onDragStopped also clears the offset, so an unfinished drag does not carry over into the
        // next one.
        Icon(
            Icons.Outlined.DragHandle,
            "Перетащить",
            Modifier.size(24.dp).draggable(drag, Orientation.Vertical, enabled = !pinBusy, onDragStopped = { dragged.floatValue = 0f }),
            tint = LocalPalette.current.secondary,
        )
    }
}

@Composable
private fun OrderButton(icon: ImageVector, label: String, enabled: Boolean, tag: String, onClick: () -> Unit) {
    IconButton(onClick, Modifier.size(36.dp).testTag(tag), enabled = enabled) { Icon(icon, label, tint = LocalPalette.current.text) }
}

/** The "load older chats" button at the end of the list. */
@Composable
fun LoadMoreButton(refreshing: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // While refreshing, the button is disabled and a small spinner replaces the label, so repeated
    // taps can't start more loads.
    TextButton(onClick, modifier.heightIn(min = 44.dp), enabled = !refreshing, colors = neutralTextButtonColors()) {
        if (refreshing) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else Text("Загрузить более старые чаты")
    }
}

/** The empty state of a chat picker. */
@Composable
fun NoRoomsItem(palette: Palette, query: MutableState<String>) {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        // A blank query, including one of only spaces, gets the "no chats" text; any other query
        // gets the "nothing found" text.
        Text(if (query.value.isBlank()) "Нет чатов" else "Ничего не найдено", color = palette.secondary, fontSize = 14.sp)
    }
}
