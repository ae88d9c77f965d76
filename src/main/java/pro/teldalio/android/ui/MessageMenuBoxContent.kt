/*
 * Draws the long-press menu for one message as an overlay that sits over the original bubble: an
 * optional reaction row, a clipped preview of the message, and a column of action rows. The caller
 * passes the message's on-screen bounds and the overlay origin. The reaction and action heights
 * measured in one layout pass come back through MutableState, so the first frame is hidden and a
 * later composition places the menu using the real sizes. Most actions call the view model and
 * then close; delete and select leave the menu open.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.Channel
import pro.teldalio.android.data.Message
import pro.teldalio.android.data.MessageRow
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.canDeleteSelection
import pro.teldalio.android.data.canSelect
import pro.teldalio.android.data.edit
import pro.teldalio.android.data.reply
import pro.teldalio.android.data.toggleMessagePin

@Composable
internal fun BoxWithConstraintsScope.MessageMenuBoxContent(
    density: Density,
    reactions: Boolean,
    message: Message,
    selection: MessageContextSelection,
    origin: MutableState<Offset>,
    reactionHeight: MutableState<Dp>,
    actionHeight: MutableState<Dp>,
    palette: Palette,
    expanded: MutableState<Boolean>,
    viewModel: TeldalioViewModel,
    room: Room,
    close: () -> Unit,
    s: AppState,
    pinnedListOnly: Boolean,
    forward: () -> Unit,
    canModify: Boolean,
    clipboard: ClipboardManager,
    onSelect: (() -> Unit)?,
    confirmDelete: MutableState<Boolean>,
) {
    // Bounds are in pixels. Subtracting the overlay origin makes them relative to this box before
    // converting to dp.
    val bounds = selection.bounds
    val sourceTop = with(density) { (bounds.top - origin.value.y).toDp() }
    val sourceLeft = with(density) { (bounds.left - origin.value.x).toDp() }
    val sourceRight = with(density) { (bounds.right - origin.value.x).toDp() }
    val fullWidth = with(density) { (bounds.right - bounds.left).toDp() }
    // The preview never exceeds the box width minus 8dp on each side.
    val previewWidth = minOf(fullWidth, maxWidth - 16.dp)
    val fullPreviewHeight = with(density) { (bounds.bottom - bounds.top).toDp() }
    // The visible preview is capped at 200dp. The full height is kept separately for the bitmap
    // below, which is then clipped to its top part.
    val previewHeight = minOf(fullPreviewHeight, 200.dp)
    // The menu is at least 290dp wide so action labels fit, but never wider than the box minus
    // margins. For example, a 120dp bubble in a 360dp box gives 290dp, while a 280dp box gives
    // 264dp.
    val width = minOf(maxOf(previewWidth, 290.dp), maxWidth - 16.dp)
    // The extra 8dp is the Column's spacedBy gap between the reaction row and the preview.
    val reactionsOffset = if (reactions) reactionHeight.value + 8.dp else 0.dp
    // This adds the preview, the optional reactions, the 8dp gap before the actions, and the
    // measured action height.
    val contentHeight = previewHeight + reactionsOffset + 8.dp + actionHeight.value
    // Moving up by reactionsOffset keeps the preview over the source bubble. The upper bound is
    // forced to at least 12dp because coerceIn throws when min exceeds max, which happens when the
    // content is taller than the box.
    val y =
        (sourceTop - reactionsOffset)
            .coerceIn(12.dp, (maxHeight - contentHeight - 12.dp).coerceAtLeast(12.dp))
    // Own messages align their right edge with the bubble, others their left edge. In a 400dp box
    // with width 300dp, x is held within 8..92dp.
    val x =
        (if (message.own) sourceRight - width else sourceLeft)
            .coerceIn(8.dp, (maxWidth - width - 8.dp).coerceAtLeast(8.dp))
    // The menu stays invisible until the actions (and reactions, if shown) have been measured.
    val measured = actionHeight.value > 0.dp && (!reactions || reactionHeight.value > 0.dp)
    // An alpha of 0 in graphicsLayer still lets the content lay out, so onSizeChanged fires while
    // the menu is hidden. heightIn plus verticalScroll keeps a tall menu scrollable within the
    // space below y.
    Column(
        modifier = Modifier
            .offset(x, y)
            .width(width)
            .heightIn(max = maxHeight - y - 12.dp)
            .verticalScroll(rememberScrollState())
            .graphicsLayer { alpha = if (measured) 1f else 0f },
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (reactions) {
            // The measured height written here feeds reactionsOffset and y on the next
            // composition.
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .onSizeChanged { reactionHeight.value = with(density) { it.height.toDp() } }
                    .background(palette.card, RoundedCornerShape(24.dp))
                    .padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                MessageReactionContent(palette, expanded, viewModel, room, message, close)
            }
        }
        // This matches the x alignment, so an own message's preview sits flush right under the
        // bubble's right edge.
        Box(
            Modifier
                .width(previewWidth)
                .height(previewHeight)
                .align(if (message.own) Alignment.End else Alignment.Start)
                .clip(RoundedCornerShape(16.dp))
                .testTag("message.context.preview"),
            contentAlignment = Alignment.TopStart,
        ) {
            // Text-only messages are re-rendered as a one-message row with no-op callbacks inside
            // a scroll. This lets long text be scrolled within the 200dp preview.
            if (message.contextTextOnly) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                    contentAlignment = Alignment.TopStart,
                ) {
                    MessageBubble(
                        MessageRow(message.rowId, listOf(message)),
                        room,
                        s,
                        viewModel.audio,
                        false,
                        false,
                        true,
                        false,
                        null,
                        { _, _ -> },
                        { },
                        {},
                        {},
                        {},
                        viewModel,
                    )
                }
            } else {
                // The captured bitmap is laid out at previewWidth by its full height, unbounded so
                // the clip crops it instead of squeezing it vertically. If previewWidth was cut
                // below fullWidth, FillBounds narrows it horizontally.
                selection.image?.let { bitmap ->
                    Image(
                        bitmap,
                        message.preview,
                        Modifier
                            .wrapContentSize(Alignment.TopStart, unbounded = true)
                            .requiredSize(previewWidth, fullPreviewHeight),
                        contentScale = ContentScale.FillBounds,
                    )
                }
            }
        }
        // The measured height feeds actionHeight, which drives contentHeight and the visibility
        // flag above.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .onSizeChanged { actionHeight.value = with(density) { it.height.toDp() } }
                .background(palette.card, RoundedCornerShape(16.dp))
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A failed message gets retry instead of reply, forward and edit. The pin, copy,
            // select, delete and copy-ID rows below still apply.
            if (message.failure.isNotEmpty()) {
                Item(palette, "Повторить отправку") {
                    viewModel.retry(message)
                    close()
                }
            } else if (!pinnedListOnly) {
                if (room.channel != Channel.HH) {
                    Item(palette, "Ответить") {
                        viewModel.reply(message)
                        close()
                    }
                }
                // Forwarding needs real content and a settled, undeleted, non-system message. The
                // forward callback is used as is, without calling close here.
                if (!message.system &&
                    !message.pending &&
                    !message.deleted &&
                    (message.text.isNotBlank() || message.files.isNotEmpty())
                ) {
                    Item(palette, "Переслать", action = forward)
                }
                if (canModify && message.text.isNotBlank()) {
                    Item(palette, "Изменить") {
                        viewModel.edit(message)
                        close()
                    }
                }
            }
            // No pin row is shown while s.pinBusy is set. An already pinned message can always be
            // unpinned, even if it is system or deleted.
            if (!s.pinBusy) {
                val pinned = s.pinnedMessages.any { it.id == message.id }
                if (pinned || (!message.system && message.readable && !message.deleted)) {
                    Item(palette, if (pinned) "Открепить" else "Закрепить") {
                        viewModel.toggleMessagePin(room, message)
                        close()
                    }
                }
            }
            Item(palette, "Скопировать") {
                // Blank text falls back to the message preview, so something is always copied.
                clipboard.setText(AnnotatedString(message.text.ifBlank { message.preview }))
                close()
            }
            if (!pinnedListOnly && canSelect(message, room) && onSelect != null) {
                // Selecting does not call close; onSelect decides what happens to the menu.
                Item(palette, "Выделить") { onSelect() }
            }
            if (!pinnedListOnly && canDeleteSelection(message, room)) {
                // Delete only raises the confirmation flag and leaves the menu open for that
                // dialog.
                Item(palette, "Удалить", red = true) { confirmDelete.value = true }
            }
            Item(palette, "Копировать ID") {
                clipboard.setText(AnnotatedString(message.id))
                close()
            }
        }
    }
}

/**
 * Each row is at least 44dp tall and is always followed by a divider, including the last one. The
 * red flag swaps the palette text colour for a fixed red.
 */
@Composable
private fun Item(
    palette: Palette,
    label: String,
    red: Boolean = false,
    action: () -> Unit,
) {
    Text(
        label,
        Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clickable(onClick = action)
            .padding(vertical = 11.dp),
        color = if (red) Color(0xFFFF6C70) else palette.text,
        fontSize = 15.sp,
    )
    HorizontalDivider(color = palette.separator)
}
