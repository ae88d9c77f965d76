/*
 * Renders a compact, one-row preview of a reply: an optional icon chosen from the reply's media
 * kind, followed by the reply's preview text in the palette's text colour. When getMediaKind
 * returns null, no icon is drawn and only the text remains. Both the icon and the text read their
 * colour from LocalPalette, so the preview follows the surrounding palette.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Collections
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.VideoCameraFront
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.teldalio.android.data.Reply
import pro.teldalio.android.data.ReplyMediaKind
import pro.teldalio.android.data.getMediaKind
import pro.teldalio.android.data.getPreviewText

@Composable
fun ReplyPreviewContent(
    reply: Reply,
    modifier: Modifier = Modifier,
) {
    val palette = LocalPalette.current
    // The when has no else branch, so it must cover every ReplyMediaKind. Adding a new kind will
    // not compile until it gets a branch here. Singular and plural kinds, such as FILE and FILES,
    // share one icon.
    val icon = when (reply.getMediaKind()) {
        ReplyMediaKind.IMAGE, ReplyMediaKind.IMAGES -> Icons.Outlined.Image
        ReplyMediaKind.VIDEO -> Icons.Outlined.Videocam
        ReplyMediaKind.ROUND -> Icons.Outlined.VideoCameraFront
        ReplyMediaKind.VOICE -> Icons.Outlined.Mic
        ReplyMediaKind.AUDIO -> Icons.Outlined.GraphicEq
        ReplyMediaKind.ALBUM -> Icons.Outlined.Collections
        ReplyMediaKind.FILE, ReplyMediaKind.FILES -> Icons.Outlined.Description
        null -> null
    }

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon has a null content description because the text beside it carries the meaning.
        // The 1 dp top padding nudges the 15 dp icon down, since the row aligns its children to
        // the top.
        icon?.let {
            Icon(
                imageVector = it,
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 1.dp)
                    .size(15.dp),
                tint = palette.text,
            )
        }

        // A weight with fill set to false caps the text at the width left after the icon, without
        // stretching short text. Longer text wraps to at most two lines and then ends in an
        // ellipsis.
        Text(
            text = reply.getPreviewText(),
            modifier = Modifier.weight(1f, fill = false),
            color = palette.text,
            fontSize = 13.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
