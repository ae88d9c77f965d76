/*
 * Plays a sticker as a looping AlphaVideoView embedded through AndroidView, with a small spinner
 * drawn over it until the player reports a load. The player source is derived from source, and
 * pausing follows the host lifecycle through an observer. Load and error callbacks go through
 * rememberUpdatedState, so the view, built once, always calls the newest lambdas. A new source
 * resets the loaded flag and, through key, replaces the whole view.
 */
package pro.teldalio.android.ui

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.mediacache.alphavideo.AlphaVideoView

@Composable
fun StickerPreview(
    source: String,
    modifier: Modifier = Modifier,
    onLoaded: () -> Unit = {},
    onError: () -> Unit = {},
) {
    // file: URIs are handed to the player as plain paths
    val playerSource = remember(source) {
        if (source.startsWith("file:")) Uri.parse(source).path ?: source else source
    }
    val currentLifecycle = LocalLifecycleOwner.current.lifecycle
    // The current state is read right away, so the first update call pauses correctly before any
    // lifecycle event arrives.
    var isResumed by remember(currentLifecycle) {
        mutableStateOf(currentLifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // Keyed on source so a new sticker shows the spinner again until its own onLoad fires.
    var isLoaded by remember(source) { mutableStateOf(false) }
    // The player callback is created once in factory, so it reads .value when it fires to reach
    // lambdas from later recompositions.
    val latestOnLoaded = rememberUpdatedState(onLoaded)
    val latestOnError = rememberUpdatedState(onError)
    DisposableEffect(currentLifecycle) {
        // Every event recomputes isResumed; the state write recomposes, which re-runs update and
        // calls setPaused.
        val observer = LifecycleEventObserver { _, _ ->
            isResumed = currentLifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        currentLifecycle.addObserver(observer)
        // Removing the observer stops a lifecycle that outlives this composable from holding on to
        // it.
        onDispose { currentLifecycle.removeObserver(observer) }
    }

    Box(
        modifier = modifier
            .testTag("message.stickerPreview")
            .semantics {
                contentDescription = "Стикер"
                // Tracks isLoaded so accessibility services report the change from loading to
                // loaded.
                stateDescription = if (isLoaded) "Загружено" else "Загрузка"
            },
        contentAlignment = Alignment.Center,
    ) {
        // When source changes, the old AndroidView is dropped, running onRelease, and a fresh one
        // is built.
        key(source) {
            AndroidView(
                factory = { context ->
                    AlphaVideoView(context).apply {
                        setMode("stream")
                        setStreamPrefetchAhead(2)
                        setStorage("disk")
                        // 64 * 1024 * 1024 = 67,108,864 bytes.
                        setMaxStorageBytes(64L * 1024 * 1024)
                        setLoop(true)
                        setAutoPlay(true)
                        isClickable = false
                        setCallback(object : AlphaVideoView.PlayerCallback {
                            override fun onLoad(
                                frames: Int,
                                width: Int,
                                height: Int,
                                decoder: String,
                            ) {
                                // Hides the spinner and flips the state description.
                                isLoaded = true
                                latestOnLoaded.value.invoke()
                            }

                            override fun onError(error: String, code: String?) {
                                latestOnError.value.invoke()
                            }

                            override fun onEnd() = Unit

                            override fun onPreloadComplete(frames: Int, timeMs: Double) = Unit
                        })
                    }
                },
                update = { view ->
                    view.setPaused(!isResumed)
                    if (view.tag != playerSource) {
                        view.tag = playerSource
                        view.setSource(playerSource)
                    }
                },
                onRelease = { view ->
                    view.setCallback(null)
                    view.release()
                },
                modifier = Modifier.matchParentSize(),
            )
        }
        // Declared after the view in the Box, so it is drawn on top of it, centered.
        if (!isLoaded) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = LocalPalette.current.secondary,
                strokeWidth = 2.dp,
            )
        }
    }
}
