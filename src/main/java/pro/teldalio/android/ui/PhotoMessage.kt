/*
 * Draws a grouped row of media messages as one chat bubble. It flattens every file of every member
 * message into one list, sizes the bubble from the first file's aspect ratio, and shows either a
 * single preview or an album grid. If any member has text, a subject or a reply, the timestamp
 * metadata leaves the photo overlay and moves into a coloured caption block below. Long-press on a
 * preview or caption goes to onMenu with a shared context anchor. Tap or double-tap goes to
 * onReact only when the room channel allows modification, and reaction chips for every member
 * follow beneath.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.teldalio.android.data.MediaFile
import pro.teldalio.android.data.Message
import pro.teldalio.android.data.MessageRow
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.participantColorIndex

@Composable
internal fun PhotoMessage(
    row: MessageRow,
    room: Room,
    highlighted: Boolean,
    contextHidden: Boolean,
    onMenu: (Message, MessageContextAnchor) -> Unit,
    onReact: (Message) -> Unit,
    onReply: (String) -> Unit,
    onFile: (MediaFile) -> Unit,
    vm: TeldalioViewModel,
    originals: Map<String, Message>,
    uploadProgress: Map<String, Float> = emptyMap(),
    uploadQueued: Set<String> = emptySet(),
) {
    val p = LocalPalette.current
    val m = row.first
    // Pairs each file with the message that carries it, so menu, reaction and upload state act on
    // that message rather than on row.first. The order is by member, then by file within each
    // member.
    val media = row.members.flatMap { message -> message.files.map { message to it } }
    val captioned = row.members.any {
        it.text.isNotBlank() || it.reply != null || it.subject.isNotBlank()
    }
    // first() throws on an empty list, so this only works for rows where at least one member
    // carries a file.
    val firstMedia = media.first().second
    // A missing or zero dimension falls back to 0.8, a portrait shape.
    val ratio = if (firstMedia.width > 0 && firstMedia.height > 0) {
        firstMedia.width.toFloat() / firstMedia.height
    } else 0.8f
    // The height fits the image into a 250-wide box, then clamps it. For example, 1600x900 gives a
    // ratio of 1.78 and a height of 250/1.78 ≈ 140.6, which is inside the bounds. A 4:1 image
    // gives 62.5, which is raised to 64. A 1:3 image gives 750, which is capped at 320.
    val mediaHeight = (250f / ratio).coerceIn(64f, 320f)
    // Albums always take the full 250dp. A single image gets height times ratio, clamped to
    // 96..250. The 1.78 example comes back to 250. The 1:3 example gives 320 × 0.333 ≈ 106.7dp.
    val mediaWidth = if (media.size > 1) {
        250.dp
    } else {
        (mediaHeight * ratio).coerceIn(96f, 250f).dp
    }
    val anchor = rememberMessageContextAnchor()
    // SideEffect copies the flag after each committed composition, so the anchor follows
    // contextHidden without holding it as state that would trigger recomposition.
    SideEffect { anchor.hidden = contextHidden }
    // The highlight tints the full row width, including the spacer side, not only the bubble.
    val bubbleBg = if (highlighted) LocalPalette.current.accent.copy(alpha = 0.2f) else Color.Transparent
    Row(
        Modifier.fillMaxWidth().background(bubbleBg),
        horizontalArrangement = if (m.own) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The opposite spacers keep a 60dp gap on the side away from the sender, so the bubble
        // hugs the right for own messages and the left otherwise.
        if (m.own) Spacer(Modifier.width(60.dp))
        Column(
            modifier = Modifier.width(mediaWidth).testTag("message.${m.rowId}").messageContextSource(anchor),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val photoShape = RoundedCornerShape(16.dp)
            // Clipping this column rounds the outer corners of the header, media and caption
            // together. That is why each preview is given a cornerRadius of 0.
            Column(Modifier.fillMaxWidth().clip(photoShape)) {
                // The forwarded header sits above the media.
                if (m.forwarded) {
                    ForwardedMessageHeader(
                        m,
                        Modifier
                            .fillMaxWidth()
                            .background(if (m.own) p.outgoing else p.incoming)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
                Box(
                    Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    if (media.size == 1) {
                        // The owner is taken from the pair, because the file alone does not tell
                        // which message to open a menu for or react to.
                        val owner = media.first().first
                        // A lone photo keeps its aspect ratio within the height and width bounds.
                        MediaPreview(
                            firstMedia,
                            Modifier.fillMaxWidth().height(mediaHeight.dp),
                            onFile = onFile,
                            onContextMenu = { onMenu(owner, anchor) },
                            onTap = { if (room.channel.modify) onReact(owner) },
                            cornerRadius = 0.dp,
                            pending = owner.pending,
                            failed = owner.failure.isNotEmpty(),
                            progress = uploadProgress[owner.rowId],
                            queued = owner.rowId in uploadQueued,
                        )
                    } else {
                        // count equals media.size, so every index the grid asks for maps to
                        // exactly one message/file pair.
                        MediaAlbumGrid(
                            count = media.size,
                            modifier = Modifier.fillMaxWidth(),
                            cell = { index ->
                                val (message, file) = media[index]
                                MediaPreview(
                                    file,
                                    Modifier.fillMaxWidth(),
                                    onFile = onFile,
                                    onContextMenu = { onMenu(message, anchor) },
                                    onTap = { if (room.channel.modify) onReact(message) },
                                    cornerRadius = 0.dp,
                                    pending = message.pending,
                                    failed = message.failure.isNotEmpty(),
                                    progress = uploadProgress[message.rowId],
                                    queued = message.rowId in uploadQueued,
                                )
                            },
                        )
                    }
                    // Metadata is drawn in exactly one place. It is overlaid at the media's
                    // bottom-end when there is no caption, and drawn at the end of the caption
                    // block otherwise.
                    if (!captioned) {
                        MessageMetadata(
                            row,
                            Modifier.align(Alignment.BottomEnd).padding(6.dp),
                            onMedia = true,
                        )
                    }
                    // Author chip for incoming messages in group chats.
                    if (room.group && !m.own && m.author.isNotBlank()) {
                        // The first padding offsets the chip from the photo corner. The padding
                        // after background sits inside the rounded pill. The name colour comes
                        // from the view model, based on the room, sender and author.
                        Text(
                            text = m.author,
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .padding(6.dp)
                                .background(p.incoming, RoundedCornerShape(12.dp))
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                            color = participantName(
                                p,
                                vm.participantColorIndex(room, m.sender, m.author),
                            ),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                if (captioned) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .background(if (m.own) p.outgoing else p.incoming)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Each member gets its own clickable column, so long-press and double-tap
                        // reach the specific message whose caption was touched. onClick is empty,
                        // so a single tap on a caption does nothing.
                        for (message in row.members) {
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .combinedClickable(
                                        onLongClick = { onMenu(message, anchor) },
                                        onDoubleClick = { if (room.channel.modify) onReact(message) },
                                        onClick = {},
                                    ),
                                verticalArrangement = Arrangement.spacedBy(5.dp),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // originals is looked up by the reply's id. An id with no entry in
                                // the map passes null to the reply card.
                                message.reply?.let {
                                    MessageReplyCard(
                                        it,
                                        room,
                                        message.own,
                                        vm,
                                        onReply,
                                        originals[it.id],
                                    )
                                }
                                // The subject is drawn before the body text, in a larger semibold
                                // style.
                                if (message.subject.isNotBlank()) {
                                    Text(
                                        message.subject,
                                        color = p.text,
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                                if (message.text.isNotBlank()) {
                                    // The link colour depends on whether the message is the user's
                                    // own, to contrast with the outgoing or incoming background.
                                    MessageText(
                                        message.text,
                                        p.text,
                                        richText = message.richText,
                                        linkColor = messageLink(p, message.own),
                                    )
                                }
                            }
                        }
                        // This metadata covers the whole row, not one member, and sits
                        // right-aligned under the last caption.
                        MessageMetadata(row, Modifier.align(Alignment.End))
                    }
                }
            }
            // Chips are emitted per member, so a row with several messages stacks one chip set for
            // each. All sets are aligned to the side of row.first's ownership.
            for (message in row.members) {
                MessageReactionChips(
                    message,
                    room,
                    vm,
                    Modifier
                        .align(if (m.own) Alignment.End else Alignment.Start)
                        .padding(top = 4.dp),
                    onMedia = true,
                )
            }
        }
        // Mirrors the leading spacer for incoming rows.
        if (!m.own) Spacer(Modifier.width(60.dp))
    }
}
