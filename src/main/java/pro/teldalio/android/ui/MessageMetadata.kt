/*
 * Renders a message row's trailing metadata as one horizontal line: an edited mark, the send time
 * on a 24-hour clock in the device zone, and, for own messages, a delivery indicator. Time,
 * ownership and failure come from the row's first message, while the edited, pending, delivered
 * and seen flags are combined across all row members. Over media, the line gets a translucent dark
 * rounded backing and white ink.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.teldalio.android.data.Message
import pro.teldalio.android.data.MessageRow
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// The metadata line under a message (time, edited mark, and delivery state) for a message row.

@Composable
internal fun MessageMetadata(row: MessageRow, modifier: Modifier = Modifier, onMedia: Boolean = false) {
    val m = row.first
    val p = LocalPalette.current
    // White ink is used over media and on own messages in a dark palette; all other cases use the
    // palette's secondary color.
    val meta = if (onMedia || (m.own && p.dark)) Color.White else p.secondary
    val visual = modifier.then(
        if (onMedia) Modifier
            .background(Color.Black.copy(alpha = 0.58f), RoundedCornerShape(10.dp))
            .padding(horizontal = 6.dp, vertical = 3.dp)
        else Modifier,
    )
    Row(visual, horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The edited mark shows if any one member of the row was edited.
        if (row.members.any { it.edited }) Text("ред.", fontSize = 10.sp, color = meta)
        // m.time is read as epoch seconds, so a value of 90 in a UTC zone formats as 00:01.
        val time = Instant.ofEpochSecond(m.time)
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("HH:mm"))
        Text(time, fontSize = 11.sp, color = meta)
        if (m.own) {
            when {
                // A pending member takes precedence, so the first message's failure is shown only
                // when no member is still pending, and then in the theme's error color rather than
                // the metadata ink.
                row.members.any { it.pending } -> Icon(
                    Icons.Outlined.Schedule,
                    "Отправляется",
                    Modifier.size(13.dp),
                    meta,
                )
                m.failure.isNotEmpty() -> Icon(
                    Icons.Outlined.ErrorOutline,
                    "Ошибка",
                    Modifier.size(14.dp),
                    MaterialTheme.colorScheme.error,
                )
                else -> {
                    // Background the checkmarks sit on, used to pick a readable ink.
                    val deliveredTrack = when {
                        onMedia -> Color(0xFF6B6B6B)
                        m.own -> p.outgoing
                        else -> p.incoming
                    }
                    // A lagging member holds the row back, because delivered and seen each require
                    // every member to have that flag.
                    Checkmarks(
                        row.members.all { it.delivered },
                        row.members.all { it.seen },
                        readInk = if (onMedia) Color.White else deliveryStatusInk(p.secondary, deliveredTrack),
                        readAccent = deliveryStatusInk(p.accent, deliveredTrack),
                    )
                }
            }
        }
    }
}
