/*
 * Renders one grouped message row as a chat bubble. It first decides whether deleted content may
 * be shown, rebuilds the row with that choice, and takes its first message as the source of
 * author, flags and type. System rows become a date pill, and rows made only of images go to
 * PhotoMessage. Every other row gets a column of content built in bubbleContent, wrapped in a
 * rounded, aligned bubble. Taps, menus, replies, files and retries leave through the callbacks;
 * previewMode turns off gestures and links and wraps the content in a SelectionContainer.
 */
package pro.teldalio.android.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContactPhone
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.MediaFile
import pro.teldalio.android.data.Message
import pro.teldalio.android.data.MessageRow
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.displayingDeletedContent
import pro.teldalio.android.data.participantColorIndex
import pro.teldalio.android.media.AudioController

// Lays out one message row: author, text, media, metadata, reactions and the retry hint.
@Composable
fun MessageBubble(row: MessageRow, room: Room, s: AppState, audio: AudioController, highlighted: Boolean = false, contextHidden: Boolean = false, previewMode: Boolean = false, allowDeletedContextMenu: Boolean = false, originals: Map<String, Message>? = null, onMenu: (Message, MessageContextAnchor) -> Unit, onReact: (Message) -> Unit, onReply: (String) -> Unit, onFile: (MediaFile) -> Unit, onRetry: (Message) -> Unit, vm: TeldalioViewModel) {
    // Deleted content is shown only to admins who enabled it in the settings
    val allowed = s.settings.showDeleted &&
        s.settings.admin &&
        s.settings.canViewDeletedContent &&
        s.settings.showDeletedContent
    // The row keeps its id, and each member is passed through displayingDeletedContent(allowed).
    // Everything below reads messageRow, except the PhotoMessage branch, which still receives the
    // original row.
    val messageRow = MessageRow(row.id, row.members.map { it.displayingDeletedContent(allowed) })
    // The first member's flags (own, deleted, pending, failure, type) decide the look and gestures
    // of the whole bubble, even when the row holds several members.
    val m = messageRow.first
    val p = LocalPalette.current
    // A message that is not deleted is always visible. A deleted one needs allowed and retained
    // content whose hasContent is true, so a null retainedDeletedContent hides it.
    val contentVisible = if (m.deleted) allowed && m.retainedDeletedContent?.hasContent == true else true
    // The same anchor is attached through messageContextSource and handed to onMenu, so the menu
    // can be placed against this bubble.
    val contextAnchor = rememberMessageContextAnchor()
    // The anchor is written in a SideEffect, after each successful composition, rather than during
    // composition itself. It therefore always holds the latest contextHidden.
    SideEffect { contextAnchor.hidden = contextHidden }
    // A system message has no bubble at all: only its preview text is shown as a date pill.
    if (m.system) { DatePill(m.preview); return }
    // A row counts as images only when every member is not deleted, has no failure and no
    // recording, and has at least one file, all of them images.
    val imagesOnly = messageRow.members.all { !it.deleted && it.failure.isEmpty() && it.recording == null && it.files.isNotEmpty() && it.files.all(MediaFile::image) }
    // Reply lookups use the given originals map or, when it is null, an index built from
    // s.messages.
    if (imagesOnly) { PhotoMessage(row, room, highlighted, contextHidden, onMenu, onReact, onReply, onFile, vm, originals ?: messageAliasIndex(s.messages), s.uploadProgress, s.uploadQueued); return }
    // The order is author (incoming group messages only), deleted label, visible content,
    // metadata, reactions (not deleted) and a clickable failure line that calls onRetry.
    val bubbleContent: @Composable ColumnScope.() -> Unit = {
        if (room.group && !m.own && m.author.isNotBlank()) Text(
            m.author,
            Modifier.padding(bottom = 4.dp),
            participantName(p, vm.participantColorIndex(room, m.sender, m.author)),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        if (m.deleted) Text(
            "Сообщение удалено",
            color = p.secondary,
            fontSize = 16.sp,
            fontStyle = FontStyle.Italic
        )
        if (contentVisible) {
            ForwardedMessageHeader(m)
            // Without originals, the reply target is the first message in s.messages whose aliases
            // contain the reply id, found by a linear scan; with originals it is a direct map
            // lookup. Either way it may be null.
            m.reply?.let { r ->
                MessageReplyCard(
                    r,
                    room,
                    m.own,
                    vm,
                    onReply,
                    if (originals == null) s.messages.firstOrNull { it.aliases.contains(r.id) } else originals[r.id]
                )
            }
            // A non-blank subject is shown in bold above the rest of the content.
            if (m.subject.isNotBlank()) Text(
                m.subject,
                Modifier.padding(bottom = 5.dp),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Only these four type values draw the contact card. Location is handled separately
            // below, by coordinates and not by type.
            if (setOf(
                    "contact",
                    "vcard",
                    "contacts",
                    "array_vcard"
                ).contains(m.type)
            ) Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Outlined.ContactPhone,
                    null,
                    tint = p.text
                ); Column(Modifier.padding(start = 8.dp)) {
                // A blank contact name falls back to a fixed label; the phone is drawn in the
                // accent colour.
                Text(m.contactName.ifBlank { "Контакт" }); Text(
                m.contactPhone,
                color = p.accent,
                fontSize = 14.sp
            )
            }
            }
            // The location block appears whenever both coordinates are present, whatever the
            // message type.
            if (m.latitude != null && m.longitude != null) {
                // The context is read here because the clickable lambda below is not composable
                // and cannot read LocalContext itself.
                val c = LocalContext.current
                Row(
                    Modifier
                        .clickable {
                            // The coordinates are placed both in the path and in the q query, for
                            // example geo:55.7,37.6?q=55.7,37.6.
                            val uri = Uri.parse("geo:" + m.latitude + "," + m.longitude + "?q=" + m.latitude + "," + m.longitude)
                            // If no installed app handles the geo URI, the exception is swallowed
                            // and the tap does nothing.
                            try { c.startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (e: ActivityNotFoundException) { }
                        }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Outlined.LocationOn,
                        null,
                        tint = p.text
                    ); Column {
                    // The coordinates are printed exactly as the values turn into strings, with no
                    // rounding.
                    Text(
                        "Геопозиция",
                        fontWeight = FontWeight.SemiBold
                    ); Text(
                    "${m.latitude}, ${m.longitude}",
                    fontSize = 12.sp
                ); Text(
                    "Открыть карту",
                    color = p.accent,
                    fontSize = 14.sp
                )
                }
                }
            }
            // Images, videos and webm stickers form the visual media; the loop below takes the
            // complementary filter, so each file is drawn exactly once.
            val media =
                messageRow.files.filter { it.image || it.video || it.webmSticker }
            // Two or more media go into a grid, and the lambda receives the tile index. Every tile
            // shares the first message's pending and failure state.
            if (media.size > 1) MediaAlbumGrid(
                media.size,
                Modifier
                    .widthIn(max = 250.dp)
                    .padding(vertical = 3.dp)
            ) {
                AlbumMediaTile(
                    media[it],
                    Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(12.dp)),
                    onFile,
                    m.pending,
                    m.failure.isNotEmpty(),
                    s
                )
            } else media.firstOrNull()?.let { mm ->
                val ratio =
                    if (mm.width > 0 && mm.height > 0) mm.width.toFloat() / mm.height else if (mm.webmSticker) 1f else .8f
                // For a 1000×500 image the ratio is 2, the height is 250/2 = 125 and the width
                // 250. For 600×1200 the height 500 is clamped to 320 and the width is 160. With
                // unknown sizes the ratio .8 gives 312.5 by 250.
                val height = if (mm.webmSticker) 200f / max(1f, ratio) else (250f / ratio).coerceIn(64f, 320f)
                // Stickers skip the clamps. Ratio 2 gives 100×200 (height × width), and ratio .5
                // gives 200×100, because max(1f, ratio) caps the height at 200.
                val width = if (mm.webmSticker) height * ratio else (height * ratio).coerceIn(96f, 250f)
                // A deleted message whose media has expired or has no URL shows a placeholder.
                // Video notes ignore the computed size and use a 220dp circle.
                if (m.deleted && (mm.expired() || mm.url.isBlank())) DeletedMediaUnavailable() else MediaPreview(
                    mm,
                    if (mm.videoNote) Modifier
                        .size(220.dp)
                        .clip(CircleShape) else Modifier
                        .width(width.dp)
                        .height(height.dp),
                    onFile,
                    pending = m.pending,
                    failed = m.failure.isNotEmpty(),
                    progress = s.uploadProgress[m.rowId],
                    queued = s.uploadQueued.contains(m.rowId)
                )
            }
            // Each non-visual file becomes a voice player if it is audio, or a tappable file chip
            // otherwise; the deleted-and-unavailable check comes first.
            messageRow.files.filterNot { it.image || it.video || it.webmSticker }.forEach { a ->
                if (m.deleted && (a.expired() || a.url.isBlank())) DeletedMediaUnavailable() else if (a.audio) VoicePlayer(
                    a,
                    room,
                    audio,
                    { onFile(a) },
                    m.own
                ) else Row(
                    Modifier
                        .widthIn(max = 250.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (m.own && p.dark) Color.White.copy(alpha = .12f) else p.input)
                        .clickable { onFile(a) }
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A refresh icon marks files that have to be downloaded again
                    Icon(
                        if (!a.expired() && a.url.isNotBlank()) Icons.Outlined.Description else Icons.Outlined.Refresh,
                        null,
                        Modifier.size(30.dp),
                        tint = p.text
                    )
                    // The icon above and the hint below use the same expired-or-blank-URL test, so
                    // the refresh icon and the re-download hint always appear together.
                    Column(Modifier.padding(start = 8.dp)) {
                        // Long file names are cut off with an ellipsis after three lines.
                        Text(
                            a.name,
                            color = p.text,
                            fontSize = 14.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 3
                        )
                        if (a.expired() || a.url.isBlank()) Text(
                            "Нажмите, чтобы загрузить файл заново",
                            Modifier.padding(top = 3.dp),
                            color = if (m.own && p.dark) Color.White.copy(alpha = .8f) else p.secondary,
                            fontSize = 11.sp,
                            lineHeight = 14.sp
                        )
                    }
                }
            }
            // Text from every member is merged into one block instead of drawn per member.
            if (messageRow.members.any { it.text.isNotBlank() }) {
                // Blank texts are dropped and duplicates removed, keeping the first occurrence, so
                // "hi", "", "hi", "ok" becomes "hi\nok".
                val bodyText = messageRow.members.map(Message::text).filter(String::isNotBlank).distinct().joinToString("\n")
                // With exactly one media item, the text width follows its aspect at a height of
                // 320. A 1000×500 item gives 640, clamped to 250. Rich text applies only to
                // single-member rows, because it comes from the first member alone. The fallback
                // after this block shows m.preview only when there is no text, no file and no
                // contact or location type.
                MessageText(
                    bodyText,
                    p.text,
                    Modifier
                        .then(
                            if (media.size == 1) Modifier.widthIn(
                                max = (if (media[0].width > 0 && media[0].height > 0) (media[0].width * 320f / media[0].height).coerceIn(96f, 250f) else 250f).dp
                            ) else Modifier
                        )
                        .padding(top = if (messageRow.files.isNotEmpty()) 5.dp else 0.dp),
                    if (messageRow.members.size == 1) m.richText else "",
                    linksEnabled = !previewMode,
                    linkColor = messageLink(p, m.own)
                )
            } else if (messageRow.files.isEmpty() && !setOf(
                    "location",
                    "geo",
                    "contact",
                    "vcard",
                    "contacts",
                    "array_vcard"
                ).contains(m.type)
            ) Text(
                m.preview,
                color = p.text,
                fontSize = 16.sp
            )
            // A call recording that has expired shows a notice; otherwise it plays inline.
            m.recording?.let { r ->
                if (r.expired) Text(
                    "Срок хранения записи истёк",
                    color = p.secondary,
                    fontSize = 13.sp
                ) else {
                    // The file is built on the spot from the recording URL, with a fixed name and
                    // the audio/mpeg type. The duration is durationMs divided by 1000.
                    val f = MediaFile(
                        r.url,
                        "Запись звонка.mp3",
                        "audio/mpeg",
                        duration = r.durationMs / 1000
                    )
                    VoicePlayer(
                        f,
                        room,
                        audio,
                        {
                            // The file passed to onFile is built separately and carries no
                            // duration.
                            onFile(
                                MediaFile(
                                    r.url,
                                    "Запись звонка.mp3",
                                    "audio/mpeg"
                                )
                            )
                        },
                        m.own
                    )
                }
            }
            // Transcription is offered only for messages that are not deleted and have at least
            // one audio file in the row.
            if (!m.deleted && messageRow.files.any(MediaFile::audio)) Transcription(
                room,
                m,
                vm
            )
        }
        MessageMetadata(
            messageRow,
            Modifier
                .align(if (m.own) Alignment.End else Alignment.Start)
                .padding(top = 4.dp)
        )
        if (!m.deleted) MessageReactionChips(
            m,
            room,
            vm,
            Modifier.padding(top = 4.dp),
            interactive = !previewMode
        )
        if (m.failure.isNotEmpty()) Text(
            m.failure + "\nПовторить отправку",
            Modifier
                .clickable { onRetry(m) }
                .padding(top = 6.dp),
            color = MaterialTheme.colorScheme.error,
            fontSize = 12.sp
        )
    }

    // The row spans the full width and is tinted with the accent at 20% alpha when highlighted.
    // Its arrangement pushes own bubbles to the end.
    return Row(Modifier
        .fillMaxWidth()
        .background(if (highlighted) LocalPalette.current.accent.copy(alpha = .2f) else Color.Transparent), horizontalArrangement = if (m.own) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The 60dp spacer on the side opposite the bubble stops it from reaching the far edge;
        // preview mode leaves it out.
        if (m.own && !previewMode) Spacer(Modifier.width(60.dp))
        // weight(1f, false) lets the bubble shrink to its content while staying within 340dp and
        // the space left by the spacer. Clip comes before background, so the fill is rounded. Long
        // press opens the menu unless the message is deleted and allowDeletedContextMenu is false.
        // Double tap reacts only for messages that are not deleted, have no failure, and are in
        // rooms whose channel allows modify.
        Column(
            Modifier
                .widthIn(max = 340.dp)
                .weight(1f, false)
                .then(
                    if (previewMode) Modifier.fillMaxWidth() else Modifier
                        .testTag("message." + m.rowId)
                        .messageContextSource(contextAnchor)
                )
                .clip(RoundedCornerShape(16.dp))
                .background(if (m.own) p.outgoing else p.incoming)
                .then(
                    if (previewMode) Modifier else Modifier.combinedClickable(
                        onLongClick = {
                            if (!m.deleted || allowDeletedContextMenu) onMenu(m, contextAnchor)
                        },
                        onDoubleClick = {
                            if (!m.deleted && m.failure.isEmpty() && room.channel.modify) onReact(m)
                        },
                        onClick = {}
                    )
                )
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // In preview mode one container handles selection for the whole bubble. Per-text
            // links are turned off via linksEnabled = !previewMode.
            if (previewMode) SelectionContainer {
                // SelectionContainer provides no ColumnScope, so an inner full-width Column is
                // needed to call the ColumnScope lambda and its align modifiers.
                Column(Modifier.fillMaxWidth()) { bubbleContent() }
            } else bubbleContent()
        }
        // This mirrors the spacer for incoming bubbles, which keeps a 60dp gap on their right.
        if (!m.own && !previewMode) Spacer(Modifier.width(60.dp))
    }
}
