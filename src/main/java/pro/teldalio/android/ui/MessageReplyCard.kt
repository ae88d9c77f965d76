/*
 * Renders a tappable quoted-reply card, preferring the snapshot enriched with the original message
 * when one is given. It picks a name colour either per participant or from the palette accent,
 * then lays out a coloured bar beside the author line and preview; a tap reports the reply's id
 * through onReply.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.teldalio.android.data.Message
import pro.teldalio.android.data.Reply
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.enriched
import pro.teldalio.android.data.participantColorIndex

// The composable that draws one quoted reply card inside a conversation,
// with its accent bar, author line and preview.
@Composable
internal fun MessageReplyCard(
    snapshot: Reply,
    room: Room,
    own: Boolean,
    vm: TeldalioViewModel,
    onReply: (String) -> Unit,
    original: Message?
) {
    // A null original leaves the stored snapshot unchanged.
    val reply = original?.let { snapshot.enriched(it) } ?: snapshot
    val p = LocalPalette.current
    val cardBase = if (own) p.outgoing else p.incoming
    // Blend weight per channel, e.g. dark palette with base red 0.2 and accent red 0.8 gives 0.2 +
    // 0.6 × 0.18 = 0.308.
    val amount = if (p.dark) 0.18f else 0.1f
    // Bubble colour blended towards the accent, used as the background for the name colour
    val fill = Color(
        cardBase.red + (p.accent.red - cardBase.red) * amount,
        cardBase.green + (p.accent.green - cardBase.green) * amount,
        cardBase.blue + (p.accent.blue - cardBase.blue) * amount
    )
    // Per-participant colours apply only in group rooms with a non-blank sender other than
    // "myOwnID"; every other case uses the accent.
    val nick = when {
        room.group && reply.sender.isNotBlank() && reply.sender != "myOwnID" ->
            participantName(p, vm.participantColorIndex(room, reply.sender, reply.author), fill)
        else -> p.accent
    }
    // Clipping before background and clickable keeps both the tint and the ripple inside the
    // rounded corners.
    Row(
        verticalAlignment = Alignment.Top,
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(5.dp))
            .background(LocalPalette.current.accent.copy(alpha = if (p.dark) 0.18f else 0.10f))
            .clickable { onReply(reply.id) }
            .padding(6.dp)
    ) {
        // The bar shares the author name's colour.
        Box(Modifier.width(3.dp).height(30.dp).background(nick))
        Column(Modifier.padding(start = 6.dp)) {
            // A blank author falls back to a fixed label.
            Text(reply.author.ifBlank { "Сообщение" }, color = nick, fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold)
            ReplyPreviewContent(reply)
        }
    }
}
