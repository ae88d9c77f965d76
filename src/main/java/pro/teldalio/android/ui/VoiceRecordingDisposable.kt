/*
 * Tears down voice recording when a Compose disposable effect leaves composition. It stops the
 * recorder, releases any held leases through the view model, and resets the shared state the
 * caller observes.
 */
package pro.teldalio.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.cancelPendingVoiceComplete
import pro.teldalio.android.data.endMediaImportProtection
import pro.teldalio.android.media.VoiceRecorder

/** The protection lease of a voice recording until it is sent or discarded. */
typealias VoiceCompletionLease = Long

class VoiceRecordingDisposable(
    private val vm: TeldalioViewModel,
    private val recorder: VoiceRecorder,
    private val voiceLeaseDelegate: MutableState<VoiceCompletionLease?>,
    private val recordingDelegate: MutableState<Boolean>,
    private val cameraLeaseDelegate: MutableState<Long?>
) : DisposableEffectResult {
    /**
     * Property delegation reads and writes the caller's MutableState objects, so assignments here
     * change the same state the composable holds.
     */
    private var voiceLease by voiceLeaseDelegate
    private var recording by recordingDelegate
    private var cameraLease by cameraLeaseDelegate

    override fun dispose() {
        // Cancel any in-progress voice recording.
        recorder.cancel()
        // The lease is handed to the view model before being cleared; when it is null, the call is
        // skipped.
        voiceLease?.let(vm::cancelPendingVoiceComplete)
        voiceLease = null
        recording = false
        // The camera lease is released and cleared the same way, independently of the voice lease.
        cameraLease?.let(vm::endMediaImportProtection)
        cameraLease = null
    }
}
