/*
 * Collects native call states and, for each non-null one, stops the view model's audio and then
 * its videos.
 */
package pro.teldalio.android.data

import kotlinx.coroutines.flow.FlowCollector
import pro.teldalio.android.calls.NativeCallState

/** При появлении звонка останавливает воспроизведение аудио и видео. */
internal class CallStopCollector(
    private val viewModel: TeldalioViewModel,
) : FlowCollector<NativeCallState?> {
    override suspend fun emit(call: NativeCallState?) {
        // A null state means no call, so nothing is stopped.
        if (call == null) return
        viewModel.audio.stop()
        viewModel.stopVideos()
    }
}
