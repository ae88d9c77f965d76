/*
 * Draws a voice-message player: a play/pause/retry button, a seek slider and a remaining-time
 * label, all read from the shared AudioController. The player counts as current only when the
 * controller's active URL matches this file's URL or its local preview URI; otherwise it shows an
 * idle state built from the file's own duration. Taps either call renew or pass file and room to
 * audio.play, and the slider's value goes straight to audio.seek.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.teldalio.android.data.MediaFile
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.getLocalPreviewURI
import pro.teldalio.android.media.AudioController
import pro.teldalio.android.media.elapsed

@Composable
fun VoicePlayer(
    file: MediaFile, room: Room, audio: AudioController, renew: () -> Unit, outgoing: Boolean = false
) {
    val active = audio.active?.url
    // A null active URL means nothing is loaded, so no player counts as current.
    val currentItem = active != null && (active == file.url || active == getLocalPreviewURI(file))
    val p = LocalPalette.current
    val inkColor = p.audioControlInk
    // An error only marks this player as failed when this file is the active item, so one
    // message's failure does not flag the others.
    val failed = currentItem && audio.error != null

    Column(Modifier.widthIn(max = 242.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Box(Modifier.frostedControl(22.dp).testTag("voice.play")) {
                // Failed takes priority over playing, so a broken active item shows Refresh even
                // if the controller still reports playing.
                val icon = if (failed) Icons.Outlined.Refresh
                    else if (currentItem && audio.playing) Icons.Outlined.Pause
                    else Icons.Outlined.PlayArrow
                val description = if (failed) "Повторить загрузку аудио"
                    else if (currentItem && audio.playing) "Приостановить голосовое"
                    else "Воспроизвести голосовое"
                Glyph(icon, description, {
                    // Expired, missing or failed links are renewed instead of played.
                    if (file.expired() || file.url.isBlank() || failed) renew()
                    else audio.play(file, room)
                }, inkColor)
            }
            Column(Modifier.width(186.dp)) {
                // The slider fraction is position over duration, e.g. 15000 of 60000 gives 0.25;
                // it stays 0 and the slider is disabled until the current item has a positive
                // duration.
                val fraction = if (currentItem && audio.duration > 0)
                    audio.position.toFloat() / audio.duration else 0f
                CompactSlider(fraction, currentItem && audio.duration > 0, { audio.seek(it) }, inkColor,
                    Modifier.testTag("voice.progress"), "Позиция голосового сообщения", 30.dp)
                val timerColor = if (outgoing && p.dark) Color.White.copy(alpha = 0.8f) else p.secondary
                // While current, this shows duration minus position, clamped at zero; otherwise
                // the stored file.duration is multiplied by 1000 before elapsed, so 42 becomes
                // 42000, and a zero or negative value shows a dash placeholder.
                Text(
                    if (currentItem && audio.duration > 0) elapsed((audio.duration - audio.position).coerceAtLeast(0L))
                    else if (file.duration <= 0) "—:—" else elapsed(file.duration * 1000),
                    Modifier.align(Alignment.End).testTag("voice.remaining"), color = timerColor,
                    fontSize = 11.sp, lineHeight = 14.sp, fontFamily = FontFamily.Monospace
                )
            }
        }
        // This is the same condition as failed, so the retry text appears exactly when the button
        // shows Refresh.
        if (currentItem && audio.error != null) {
            Text("Не удалось воспроизвести · Повторить", Modifier.clickable { renew() }.padding(top = 4.dp), color = inkColor, fontSize = 11.sp, lineHeight = 14.sp)
        }
    }
}
