package pro.teldalio.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/** DisposableEffect result that cancels the in-flight transcription request when disposed. */
class JobCancelOnDispose(
    private val requestState: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Null when no request was started; cancelling an already finished job has no effect.
        requestState.value?.cancel()
    }
}
