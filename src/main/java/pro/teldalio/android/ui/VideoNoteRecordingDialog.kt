/*
 * Shows a full-screen dialog that records a video note, previews it and sends it. The
 * DisposableEffect connects the recorder's ready-to-send callback to sendReadyVideoNote and closes
 * the dialog when the lifecycle stops. It then starts recording, and on dispose it undoes all of
 * this. A LaunchedEffect builds an ExoPlayer preview once the recorder reports ready. The player
 * and problem states are shared with the content through their State holders.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import pro.teldalio.android.data.PendingFile
import pro.teldalio.android.media.VideoNoteRecorder

@Composable
fun VideoNoteRecordingDialog(
    onDismiss: () -> Unit,
    onSend: (PendingFile) -> Unit,
    protect: suspend (suspend () -> Unit) -> Unit = { block -> block() },
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val palette = LocalPalette.current
    // Remembered, so one recorder lives as long as this composition and the effect keyed on it
    // does not restart on recomposition.
    val recorder = remember { VideoNoteRecorder(context) }
    val scope = rememberCoroutineScope()
    val problemState = remember { mutableStateOf<String?>(null) }
    var problem by problemState
    val playerState = remember { mutableStateOf<ExoPlayer?>(null) }
    var player by playerState
    // These let the long-lived callbacks set up inside the effect call the latest lambdas without
    // restarting the effect.
    val currentOnDismiss = rememberUpdatedState(onDismiss)
    val currentOnSend = rememberUpdatedState(onSend)

    // A new lifecycle owner disposes this effect (cancel, release) and sets everything up again
    // against the new owner.
    DisposableEffect(recorder, owner) {
        recorder.onReadyToSend = {
            scope.launch {
                sendReadyVideoNote(
                    protect = protect,
                    recorder = recorder,
                    onSend = currentOnSend,
                    onDismiss = currentOnDismiss,
                    setProblem = { problem = it },
                )
            }
        }
        // Leaving the app while recording closes the dialog
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) currentOnDismiss.value()
        }
        owner.lifecycle.addObserver(lifecycleObserver)
        recorder.start(owner)
        onDispose {
            owner.lifecycle.removeObserver(lifecycleObserver)
            recorder.cancel()
            player?.release()
            player = null
        }
    }

    // Re-runs each time ready changes; only a true value builds a player and prepares it for
    // previewUri.
    LaunchedEffect(recorder.ready) {
        if (recorder.ready) {
            player = ExoPlayer.Builder(context).build().apply {
                setMediaItem(MediaItem.fromUri(recorder.previewUri))
                prepare()
            }
        }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = palette.card) {
            VideoNoteRecordingContent(
                recorder = recorder,
                palette = palette,
                onDismiss = onDismiss,
                playerState = playerState,
                problemState = problemState,
            )()
        }
    }
}

/** Prepares the finished recording inside [protect], hands it to onSend and closes the dialog; a failure stays shown. */
internal suspend fun sendReadyVideoNote(
    protect: suspend (suspend () -> Unit) -> Unit,
    recorder: VideoNoteRecorder,
    onSend: State<(PendingFile) -> Unit>,
    onDismiss: State<() -> Unit>,
    setProblem: (String?) -> Unit,
) {
    try {
        // Clears any earlier message so a retried send does not keep showing a stale error.
        setProblem(null)
        protect { onSend.value(recorder.prepareFile()) }
        // Reached only when protect returns without throwing, so a failed send leaves the dialog
        // open.
        onDismiss.value()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        setProblem(e.message ?: "Не удалось подготовить кружочек")
    }
}
