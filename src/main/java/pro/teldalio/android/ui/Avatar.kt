package pro.teldalio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import pro.teldalio.android.data.Channel
import pro.teldalio.android.data.Room

/** A chat's picture, or its initial while there is none; [badge] adds the channel's mark. */
@Composable
fun Avatar(room: Room, size: Dp, badge: Boolean = true) {
    val p = LocalPalette.current
    Box(Modifier.size(size)) {
        Box(
            Modifier.matchParentSize().clip(CircleShape).background(p.accent.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(room.name.trim().take(1).uppercase(), color = p.accent, fontSize = (size.value * 0.4f).sp, fontWeight = FontWeight.SemiBold)
            if (room.avatar.isNotBlank()) {
                AsyncImage(room.avatar, room.name, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
            }
        }
        if (badge) {
            Box(Modifier.align(Alignment.BottomEnd).border(1.5.dp, p.background, CircleShape)) {
                PlatformIcon(room.channel, size * 0.36f)
            }
        }
    }
}

/** The channel's mark: its initial on the channel's colour. */
@Composable
fun PlatformIcon(channel: Channel, size: Dp) {
    Box(
        Modifier.size(size).background(channelColor(channel), CircleShape).semantics { contentDescription = channel.label },
        contentAlignment = Alignment.Center,
    ) {
        Text(channel.label.take(1), color = Color.White, fontSize = (size.value * 0.52f).sp, fontWeight = FontWeight.Bold)
    }
}

private fun channelColor(channel: Channel): Color = Color(
    when (channel) {
        Channel.WZ -> 0xFF25D366
        Channel.WABA -> 0xFF128C7E
        Channel.TG -> 0xFF2AABEE
        Channel.TGBOT -> 0xFF1C7FB8
        Channel.MAX -> 0xFF7B5CFF
        Channel.MAXBOT -> 0xFF5138C9
        Channel.VK -> 0xFF0077FF
        Channel.INSTA -> 0xFFE1306C
        Channel.AV -> 0xFF00A046
        Channel.HH -> 0xFFD6001C
        Channel.EMAIL -> 0xFFF29F05
        Channel.CHAT -> 0xFF6C7A89
        Channel.UNKNOWN -> 0xFF8E8E93
    }
)
