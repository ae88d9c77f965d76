/*
 * Renders the video-note recording screen as a composable lambda object, with a header, a circular
 * preview, a status line, an optional error line and the stop and send buttons. What it shows
 * comes from the recorder's flags (recording, preparing, ready, elapsedMs, error) and from two
 * shared MutableState holders. Because those holders are read during composition, writes to them
 * recompose the screen. When playerState holds an ExoPlayer, the circle plays it back; otherwise
 * it hosts the recorder's own preview view.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import pro.teldalio.android.media.VideoNoteRecorder
import pro.teldalio.android.media.elapsed

/** Содержимое диалога записи кружочка: заголовок, Spacer, круглое превью, статус, кнопки. */
internal class VideoNoteRecordingContent(
    private val recorder: VideoNoteRecorder,
    private val palette: Palette,
    private val onDismiss: () -> Unit,
    private val playerState: MutableState<ExoPlayer?>,
    private val problemState: MutableState<String?>,
) : @androidx.compose.runtime.Composable () -> Unit {
    /**
     * Implementing the composable function type lets an instance be passed directly wherever
     * composable content is expected.
     */
    @androidx.compose.runtime.Composable
    override fun invoke() {
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.testTag("videoNote.cancel"),
                ) {
                    Icon(Icons.Default.Close, contentDescription = "", modifier = Modifier.size(28.dp), tint = palette.text)
                }
                Text(
                    "Кружочек",
                    color = palette.text,
                    fontSize = 18.sp,
                    modifier = Modifier.weight(1f),
                )
                Text("до 60 сек", color = palette.secondary, fontSize = 12.sp)
            }

            // This spacer and the one below both take weight 1f, so they split the leftover height
            // equally. That keeps the preview and status block centred between the header and the
            // buttons.
            Spacer(Modifier.weight(1f))

            // The width is capped at 320dp before filling, then aspectRatio makes it square, and
            // clip turns it into a circle. For example, a 400dp-wide screen minus 48dp of padding
            // leaves 352dp, which is capped to a 320×320 circle.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .widthIn(max = 320.dp)
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(CircleShape)
                    .background(Color.Black)
                    .testTag("videoNote.preview"),
            ) {
                val player = playerState.value
                if (player != null) {
                    // The factory runs when this view enters composition, so the player is
                    // attached only when the PlayerView is created.
                    AndroidView(
                        factory = { ctx ->
                            PlayerView(ctx).apply {
                                this.player = player
                                useController = true
                                // Zoom mode fills the whole square by cropping the video, so the
                                // circle has no black bars.
                                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    // The recorder supplies an already-built view, which is simply hosted here
                    // while nothing is being played back.
                    AndroidView(
                        factory = { _ -> recorder.preview },
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                // Inside the Box, the spinner is drawn centred on top of the preview.
                if (recorder.preparing) {
                    CircularProgressIndicator(color = palette.accent)
                }
            }

            // Branch order matters: recording is checked first. If recording and preparing are
            // both true, the timer is shown rather than "Подготовка…".
            val statusText = when {
                recorder.recording -> "● ${elapsed(recorder.elapsedMs)}"
                recorder.preparing -> "Подготовка…"
                recorder.ready -> "Запись готова"
                else -> "Запись остановлена"
            }
            Text(
                statusText,
                color = if (recorder.recording) MaterialTheme.colorScheme.error else palette.secondary,
                fontSize = 18.sp,
                modifier = Modifier.padding(20.dp),
            )

            // A problem set through problemState takes precedence, so recorder.error is shown only
            // when problemState is null. At most one message appears.
            val blockProblem = problemState.value ?: recorder.error
            if (blockProblem != null) {
                Text(blockProblem, color = MaterialTheme.colorScheme.error)
            }

            Spacer(Modifier.weight(1f))

            Row(
                horizontalArrangement = Arrangement.spacedBy(28.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The stop button exists only during recording and is disabled while preparing. It
                // ends the recording without saving.
                if (recorder.recording) {
                    IconButton(
                        onClick = { recorder.stop(save = false) },
                        enabled = !recorder.preparing,
                        modifier = Modifier
                            .size(56.dp)
                            .testTag("videoNote.stop"),
                    ) {
                        Icon(Icons.Default.Stop, contentDescription = "", modifier = Modifier.size(32.dp), tint = palette.secondary)
                    }
                }
                // Sending is blocked whenever preparing is true. Otherwise it needs a live or
                // finished recording: preparing=false, recording=false, ready=true enables it,
                // while all three false disables it.
                val canSend = !recorder.preparing && (recorder.recording || recorder.ready)
                // Any playback is paused first, then the recorder is stopped with save=true,
                // whether it was still recording or already finished.
                FilledIconButton(
                    onClick = {
                        playerState.value?.pause()
                        recorder.stop(save = true)
                    },
                    enabled = canSend,
                    modifier = Modifier
                        .size(64.dp)
                        .testTag("videoNote.send"),
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = palette.accent),
                ) {
                    Icon(Icons.Default.Send, contentDescription = "", modifier = Modifier.size(28.dp), tint = Color.White)
                }
            }

            // Fixed bottom gap so the buttons don't sit directly on the safe-drawing edge.
            Spacer(Modifier.height(20.dp))
        }
    }
}
