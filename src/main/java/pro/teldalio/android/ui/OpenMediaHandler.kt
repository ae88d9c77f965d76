/*
 * Opens a tapped media file inside a coroutine launched through the view model. Playable audio
 * goes to the audio controller and other files go to the viewer state. A blank or expired link is
 * first renewed by reloading the message that owns it.
 */
package pro.teldalio.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import pro.teldalio.android.data.MediaFile
import pro.teldalio.android.data.MessageRow
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.availableLocalPreview
import pro.teldalio.android.data.mediaViewerFiles
import pro.teldalio.android.data.renew
import pro.teldalio.android.media.AudioController

internal class OpenMediaHandler(
    private val vm: TeldalioViewModel,
    private val room: Room,
    private val audio: AudioController,
    private val row: MessageRow, private val viewerIndex: MutableIntState, private val viewer: MutableState<List<MediaFile>?>,
    private val rows: List<MessageRow>
) : Function1<MediaFile, Unit> {
    override fun invoke(original: MediaFile) {
        vm.launch {
            val f = availableLocalPreview(original)
            // Stop if another room is now selected, so nothing opens over a different chat.
            if (vm.state.value.selected?.key != room.key) return@launch
            if (f.audio && f.url.isNotBlank() && !f.expired()) { audio.play(f, room); return@launch }
            if (!f.expired() && f.url.isNotBlank()) {
                val files = mediaViewerFiles(row) { rows.flatMap { it.files } }
                // A file not in the list gives indexOf -1, which is coerced to 0.
                viewerIndex.intValue = files.indexOf(f).coerceAtLeast(0)
                viewer.value = if (f.image || f.video) files else listOf(f)
                return@launch
            }
            // The link is missing or expired: reload the owning message to get a fresh one
            val owner = row.members.firstOrNull { f.sourceId in it.aliases } ?: row.first
            check(!owner.deleted) { "Файл удалённого сообщения недоступен" }
            val refreshedOwner = vm.renew(room, owner)
            // Rechecked because the selection may change while renew runs.
            if (vm.state.value.selected?.key != room.key) return@launch
            val source = refreshedOwner.files.getOrNull(f.sourceIndex)
            // A missing, blank or still expired renewed copy throws IllegalStateException.
            check(source?.url?.isNotBlank() == true && source.expired().not()) { "Не удалось загрузить файл заново" }
            if (source.audio) { audio.play(source, room); return@launch }
            // Only the renewed owner is swapped in, and the fallback list now reads the view
            // model's current messages rather than the captured rows.
            val refreshedRow = row.copy(members = row.members.map { if (it.rowId == owner.rowId) refreshedOwner else it })
            val files = mediaViewerFiles(refreshedRow) { vm.state.value.messages.flatMap { it.files } }
            val value = availableLocalPreview(source)
            viewerIndex.intValue = files.indexOf(value).coerceAtLeast(0)
            viewer.value = if (source.image || source.video) files else listOf(source)
        }
    }
}
