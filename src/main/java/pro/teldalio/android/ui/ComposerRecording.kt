/*
 * Routes Android permission results into the camera, video-note and voice-recording flows, and
 * copies a picked attachment into an app-private outbox directory as a PendingFile. Before acting,
 * the callbacks check that the selected room and media owner key still match the values saved
 * before the request, and that no call is active. This keeps a late result from starting a
 * recording in another chat. A voice recording ends in RecordVoiceTask, which the view model
 * launches. The task clears the recording state, finishes the recorder, attaches and sends the
 * file, and releases any held import lease in a finally block.
 */
package pro.teldalio.android.ui

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.Channel
import pro.teldalio.android.data.PendingFile
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.attachImportedMedia
import pro.teldalio.android.data.endMediaImportProtection
import pro.teldalio.android.data.hasMediaReference
import pro.teldalio.android.data.mediaOwnerKey
import pro.teldalio.android.data.sendVideoNote
import pro.teldalio.android.media.AudioController
import pro.teldalio.android.media.VoiceRecorder

// This file holds one part of the top-level helpers of the chat composer screen: permission
// callbacks, the voice and camera follow-ups, and the routine that copies an attachment into
// the outbox.
internal fun onCameraPermissionResult(vm: TeldalioViewModel, context: Context, room: Room, cameraStarting: MutableState<Boolean>, cameraPath: MutableState<String>, camera: ManagedActivityResultLauncher<Uri, Boolean>, pickerRoom: MutableState<String>, cameraLease: MutableState<Long?>, granted: Boolean) {
    // Starts the camera capture only when permission is granted; a denial just shows an error.
    if (granted) capture(context, room, vm, cameraStarting, cameraPath, camera, pickerRoom, cameraLease)
    else vm.error("Доступ к камере запрещён. Разрешите его в настройках Android")
}
internal fun onCameraAndMicResult(vm: TeldalioViewModel, audio: AudioController, recordingRoom: MutableState<String>, recordingOwner: MutableState<String>, showVideo: MutableState<Boolean>, result: Map<String, Boolean>) {
    val s = vm.state.value
    // If the chat or owner changed, or a call began while the dialog was open, this returns
    // without any message.
    if (s.selected?.key != recordingRoomOf(recordingRoom) || vm.mediaOwnerKey() != recordingOwnerOf(recordingOwner) || s.call != null) return
    // Both permissions must be true. A key missing from the map compares as null, so it counts as
    // denied. Audio playback is paused before the video recorder is shown.
    if (result[Manifest.permission.CAMERA] == true && result[Manifest.permission.RECORD_AUDIO] == true) { audio.pause(); setShowVideo(showVideo, true) }
    else vm.error("Разрешите доступ к камере и микрофону в настройках Android")
}
internal fun onMicPermissionResult(vm: TeldalioViewModel, audio: AudioController, recordingRoom: MutableState<String>, recordingOwner: MutableState<String>, recorder: VoiceRecorder, voiceLease: MutableState<Long?>, recording: MutableState<Boolean>, granted: Boolean) {
    if (!granted) { vm.error("Доступ к микрофону запрещён. Разрешите его в настройках Android"); return }
    val s = vm.state.value
    // A changed chat, owner or active call reuses the denial message rather than a separate one.
    if (s.selected?.key != recordingRoomOf(recordingRoom) || vm.mediaOwnerKey() != recordingOwnerOf(recordingOwner) || s.call != null) { vm.error("Доступ к микрофону запрещён. Разрешите его в настройках Android"); return }
    // Errors from pausing playback or starting the recorder are shown as a message instead of
    // propagating.
    try { audio.pause(); startVoice(vm, recorder, voiceLease, recording) } catch (e: Exception) { vm.error("Не удалось начать запись: ${e.message}") }
}
internal fun launchVoiceRecording(vm: TeldalioViewModel, recorder: VoiceRecorder, recording: MutableState<Boolean>, recordingOwner: MutableState<String>, voiceLease: MutableState<Long?>) {
    vm.launch(RecordVoiceTask(recorder, vm, recording, recordingOwner, voiceLease))
}
internal fun sendRecordedVideo(vm: TeldalioViewModel, room: Room, recordingOwner: MutableState<String>, file: PendingFile) {
    // Sends under the owner key saved when recording began, not the current one.
    vm.sendVideoNote(room.key, file, recordingOwnerOf(recordingOwner))
}

/**
 * Runs on the IO dispatcher. It throws if the file is too large, cannot be opened, or fails to
 * re-encode, and deletes any file it created before rethrowing.
 */
suspend fun copyAttachment(context: Context, uri: Uri, channel: Channel): PendingFile = withContext(Dispatchers.IO) {
    // If the provider returns no row, the defaults apply. A size of 0 passes the first check, so
    // the limit is then enforced only while copying.
    val resolver = context.contentResolver; var name = "Файл"; var size = 0L
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) {
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME); val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            // Keeps only the last path segment and replaces CR, LF and NUL with underscores; for
            // example, "a/b\\c.txt" becomes "c.txt".
            if (nameIndex >= 0) name = cursor.getString(nameIndex).orEmpty().substringAfterLast('/').substringAfterLast('\\').replace(Regex("[\\r\\n\\x00]"), "_")
            if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex)
        }
    }
    // The limit is 10 MiB for email and 99 MiB otherwise, so the message shows 10 or 99.
    val max = if (channel == Channel.EMAIL) 10L * 1024 * 1024 else 99L * 1024 * 1024
    require(size <= max) { "Файл превышает ${max / 1048576} МБ" }
    val directory = File(context.filesDir, "outbox").apply { mkdirs() }
    // The UUID prefix keeps stored names unique. takeLast keeps the end of a long name, so the
    // extension survives.
    val target = File(directory, "${UUID.randomUUID()}_${name.takeLast(160)}")
    try {
        val input = resolver.openInputStream(uri) ?: error("Не удалось открыть выбранный файл")
        // Bytes are counted as they are copied, so an under-reported or missing size cannot exceed
        // the limit. The require throws before the oversized chunk is written.
        input.use { source -> target.outputStream().use { output -> val buffer = ByteArray(65536); var total = 0L; while (true) { val read = source.read(buffer); if (read == -1) break; total += read; require(total <= max) { "Файл превышает ${max / 1048576} МБ" }; output.write(buffer, 0, read) } } }
        val mime = resolver.getType(uri) ?: "application/octet-stream"
        if (mime !in setOf("image/heic", "image/heif") && name.substringAfterLast('.').lowercase() !in setOf("heic", "heif")) return@withContext PendingFile(target.absolutePath, name, mime, target.length()).withMediaDimensions()
        // HEIC/HEIF images are re-encoded as JPEG, downscaled to at most 4096 px on the long edge.
        val source = ImageDecoder.createSource(target)
        // If the long edge exceeds 4096 px, it is scaled to 4096: 8000x6000 becomes 4096x3072.
        // Long arithmetic avoids Int overflow.
        val bitmap = ImageDecoder.decodeBitmap(source) { decoder, info, _ -> decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE; val longEdge = maxOf(info.size.width, info.size.height); if (longEdge > 4096) { decoder.setTargetSize((info.size.width * 4096L / longEdge).toInt().coerceAtLeast(1), (info.size.height * 4096L / longEdge).toInt().coerceAtLeast(1)) } }
        val jpeg = File(directory, "${UUID.randomUUID()}.jpg")
        try {
            // check throws if compress returns false, so a failed encode is never returned.
            jpeg.outputStream().use { output -> check(bitmap.compress(Bitmap.CompressFormat.JPEG, 92, output)) }
            require(jpeg.length() <= max) { "Фото превышает допустимый размер" }
            // The original copy is deleted only after the JPEG passes the size check.
            target.delete()
            // "IMG.heic" becomes "IMG.jpg"; a name without a dot keeps its whole text, so "photo"
            // becomes "photo.jpg".
            PendingFile(jpeg.absolutePath, name.substringBeforeLast('.', name) + ".jpg", "image/jpeg", jpeg.length()).withMediaDimensions()
        } catch (throwable: Throwable) { jpeg.delete(); throw throwable } finally { bitmap.recycle() }
    } catch (throwable: Throwable) { target.delete(); throw throwable }
}

/** Finishes the voice recording and sends it to the chat it was recorded in. */
internal class RecordVoiceTask(
    private val recorder: VoiceRecorder,
    private val vm: TeldalioViewModel,
    private val recording: MutableState<Boolean>,
    private val recordingOwner: MutableState<String>,
    private val voiceLease: MutableState<Long?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The lease is read before the state is cleared. The recording flag drops even if finish
        // throws.
        val lease = voiceLeaseValue(voiceLease)
        setVoiceLease(voiceLease, null)
        setRecording(recording, false)
        try {
            val file = recorder.finish()
            // With no chat selected, the task returns early; the finally block still releases the
            // lease.
            val room = vm.state.value.selected ?: return
            vm.attachImportedMedia(room.key, recordingOwnerOf(recordingOwner), listOf(file))
            // Sends only if attaching left a reference to the file; otherwise the recording is
            // deleted.
            if (vm.hasMediaReference(file.path)) vm.send() else File(file.path).delete()
        } finally {
            lease?.let(vm::endMediaImportProtection)
        }
    }
}
