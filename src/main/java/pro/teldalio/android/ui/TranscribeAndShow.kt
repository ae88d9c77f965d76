package pro.teldalio.android.ui

import androidx.compose.runtime.MutableState
import pro.teldalio.android.data.transcribe

/**
 * Waits for the server transcription, then reveals it in the bubble. The loading flag is
 * cleared in finally so a cancelled call never leaves the spinner stuck on. The caller must
 * store the Job returned by the enclosing launch so the call can be cancelled when the
 * composable is disposed.
 */
suspend fun transcribeAndShow(
    vm: pro.teldalio.android.data.TeldalioViewModel,
    room: pro.teldalio.android.data.Room,
    message: pro.teldalio.android.data.Message,
    loading: MutableState<Boolean>,
    text: MutableState<String>,
    shown: MutableState<Boolean>,
) {
    loading.value = true
    try {
        text.value = vm.transcribe(room, message)
        // Reached only if transcribe returns, so a failure or cancellation leaves the bubble
        // hidden and the earlier text unchanged.
        shown.value = true
    } finally {
        loading.value = false
    }
}
