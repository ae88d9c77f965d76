/*
 * Renders a one-row compact player that is driven entirely by an AudioController. Each icon, label
 * and time value is read from the controller's state on recomposition, and each control tap calls
 * back into the controller to toggle, change speed or stop. The only exception is the middle text
 * column, which hands its tap to the caller's onOpen. Opening a fuller view is therefore left to
 * whoever places this bar.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.teldalio.android.media.AudioController
import pro.teldalio.android.media.elapsed

// Mini audio player bar: play/pause control, the room title, playback position,
// speed button and close control.

@Composable
fun MiniPlayer(audio: AudioController, onOpen: () -> Unit) {
    val p = LocalPalette.current
    // Modifier order matters here: the first padding insets the bar before height and
    // frostedControl apply, so the 48dp frosted shape sits inside that margin, and the last
    // horizontal padding acts inside the frosted shape.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 2.dp, end = 12.dp, bottom = 7.dp).height(48.dp).frostedControl(24.dp).testTag("audio.player").padding(horizontal = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both the icon and its spoken description switch on audio.playing, so the two always
        // describe the same state.
        Glyph(
            if (audio.playing) Icons.Outlined.Pause else Icons.Outlined.PlayArrow,
            if (audio.playing) "Приостановить воспроизведение" else "Продолжить воспроизведение",
            { audio.toggle() },
            p.audioControlInk
        )
        // weight(1f) gives this column whatever width the fixed-size controls leave, so a long
        // title shrinks this column instead of pushing the speed and close buttons out.
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight().clickable(onClick = onOpen).testTag("audio.player.open"),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = audio.room?.name.orEmpty(),
                color = p.text,
                fontSize = 13.sp,
                lineHeight = 17.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // While an error is set, it replaces the subtitle and hides the position and duration.
            if (audio.error != null) {
                Text(audio.error.orEmpty(), color = p.secondary, fontSize = 11.sp, lineHeight = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            } else Row(verticalAlignment = Alignment.CenterVertically) {
                // Only this label is weighted in the inner row, so it is the part that gets
                // ellipsized when space runs short.
                Text(
                    "Голосовое сообщение",
                    modifier = Modifier.weight(1f),
                    color = p.secondary,
                    fontSize = 11.sp,
                    lineHeight = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The unweighted time text gets its full width first.
                Text(" · ${elapsed(audio.position)} / ${elapsed(audio.duration)}", color = p.secondary, fontSize = 11.sp, lineHeight = 14.sp, maxLines = 1)
            }
        }
        TextButton(
            onClick = audio::cyclePlaybackSpeed,
            modifier = Modifier.size(44.dp).testTag("audio.player.speed").semantics {
                // The accessibility description reuses the same speed label that is shown, so
                // spoken and visible speed always match.
                contentDescription = "Скорость воспроизведения, ${audio.playbackSpeed.label}"
            },
            colors = ButtonDefaults.textButtonColors(contentColor = p.audioControlInk),
            contentPadding = PaddingValues(0.dp)
        ) {
            Text(audio.playbackSpeed.label, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        }
        // Closing goes through audio.stop(); this composable does not remove itself.
        Glyph(Icons.Outlined.Close, "Закрыть плеер", { audio.stop() }, p.audioControlInk)
    }
}
