/*
 * Renders a tappable row under a message that fetches, shows or hides its transcription through
 * the view model, and draws the text below it when visible. The text, loading flag, visibility
 * flag and pending Job are all keyed on room.key and m.rowId, so they reset when the message
 * changes. A tap either toggles cached text or starts a request whose callback fills the text and
 * shows it.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import pro.teldalio.android.data.Message
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.cachedTranscription
import pro.teldalio.android.data.requestTranscription
import pro.teldalio.android.data.setTranscriptionVisible
import pro.teldalio.android.data.transcriptionVisible

// The transcription block of a message: its cached text, loading and visibility state,
// and the row that toggles it.
@Composable
fun Transcription(room: Room, m: Message, vm: TeldalioViewModel) {
    var text by remember(room.key, m.rowId) { mutableStateOf(vm.cachedTranscription(room, m)) }
    var loading by remember(room.key, m.rowId) { mutableStateOf(false) }
    // Visibility starts false whenever there is no cached text, whatever the view model remembers.
    var shown by remember(room.key, m.rowId) { mutableStateOf(text != null && vm.transcriptionVisible(room, m)) }
    var request by remember(room.key, m.rowId) { mutableStateOf<Job?>(null) }
    // Cancelling on dispose or key change stops a late callback from writing into state that
    // belongs to another message.
    DisposableEffect(room.key, m.rowId) {
        onDispose {
            request?.cancel()
        }
    }
    // Reruns when m.transcription changes, so text that arrives outside this row's own request is
    // picked up and its stored visibility applied.
    LaunchedEffect(room.key, m.rowId, m.transcription) {
        if (text == null) {
            vm.cachedTranscription(room, m)?.let {
                text = it
                shown = vm.transcriptionVisible(room, m)
            }
        }
    }
    val p = LocalPalette.current
    Row(
        Modifier
            .clickable(enabled = !loading) {
                if (text != null) {
                    val next = vm.setTranscriptionVisible(room, m, !shown)
                    // Hiding also cancels any pending request and clears loading.
                    if (next) shown = true else { request?.cancel(); loading = false; shown = false }
                } else {
                    request?.cancel()
                    request = vm.requestTranscription(room, m) { t ->
                        text = t
                        shown = true
                    }
                    // A null Job means no request was started, so only the stored visibility is
                    // read back.
                    if (request == null) shown = vm.transcriptionVisible(room, m)
                    loading = request != null
                    // Runs on success, failure or cancellation alike, so loading never stays stuck
                    // on.
                    request?.invokeOnCompletion { loading = false }
                }
            }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        if (loading) {
            CircularProgressIndicator(color = p.text, strokeWidth = 1.5.dp, modifier = Modifier.size(12.dp))
        } else {
            Icon(Icons.Outlined.ChatBubbleOutline, null, tint = p.text, modifier = Modifier.size(13.dp))
        }
        Text(
            if (loading) "распознавание…" else when {
                shown -> "скрыть"
                text != null -> "показать"
                else -> "расшифровать"
            },
            color = p.text, fontSize = 12.sp, fontWeight = FontWeight.Medium,
        )
    }
    if (shown) {
        // The empty fallback only matters if shown is true while text is still null.
        MessageText(text ?: "", p.text, linkColor = messageLink(p, m.own))
    }
}
