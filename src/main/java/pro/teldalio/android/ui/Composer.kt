/*
 * Renders the message input area for the selected room and runs the media capture flows that feed
 * it. Plain remembered flags choose which sheet or dialog is open. Saveable holders record the
 * room key, owner key or camera file a picker, camera or recording was started for, so the
 * activity-result callbacks that fire after the external screen returns can pass them to the
 * import helpers. Voice and camera leases from beginMediaImportProtection sit in remembered state
 * and are finished when a recording is cancelled, the room changes or the composer leaves
 * composition. The trailing button commits an edit, sends, or requests permissions that start
 * voice or video-note recording.
 */
package pro.teldalio.android.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import kotlinx.coroutines.delay
import pro.teldalio.android.data.commitEdit
import pro.teldalio.android.data.clearReply
import pro.teldalio.android.data.cancelEdit
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.beginMediaImportProtection
import pro.teldalio.android.data.finishMediaImportProtection
import pro.teldalio.android.data.mediaOwnerKey
import pro.teldalio.android.data.removeAttachment
import pro.teldalio.android.data.replyToMessage
import pro.teldalio.android.data.withMediaImportProtection
import pro.teldalio.android.media.AudioController
import pro.teldalio.android.media.VoiceRecorder
import pro.teldalio.android.media.elapsed

// Message composer: reply or edit bar, pending attachments, the voice
// recording row or the input row, and the attach, templates, contact and
// location sheets.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Composer(s: AppState, vm: TeldalioViewModel, audio: AudioController) {
    // Nothing is composed when no room is selected, so every state holder below exists only
    // alongside a room.
    val room = s.selected ?: return
    val pal = LocalPalette.current
    val aw = pal.accent
    val context = LocalContext.current
    var attach by remember { mutableStateOf(false) }
    var templates by remember { mutableStateOf(false) }
    var contact by remember { mutableStateOf(false) }
    var location by remember { mutableStateOf(false) }
    // These survive recreation because the picker or camera can outlive the activity; a blank
    // string means no request is pending, and the camera effect below checks exactly that for
    // cameraPath.
    val pickerRoom = rememberSaveable { mutableStateOf("") }
    val pickerOwner = rememberSaveable { mutableStateOf("") }
    val cameraPath = rememberSaveable { mutableStateOf("") }
    // Video-note mode, reset for each room.
    var videoMode by rememberSaveable(room.key) { mutableStateOf(false) }
    // Keyed on room.key, so switching rooms recreates this as false and closes any open video-note
    // dialog.
    val showVideo = remember(room.key) { mutableStateOf(false) }
    // Filled in when the record button is tapped, before the permission prompt, because the result
    // arrives later in a separate callback.
    val recordingRoom = rememberSaveable { mutableStateOf("") }
    val recordingOwner = rememberSaveable { mutableStateOf("") }
    // One recorder for the composer's lifetime, not per room; the disposal effect below cancels it
    // when the room changes.
    val recorder = remember { VoiceRecorder(context) }
    val recording = remember { mutableStateOf(false) }
    var recordMs by remember { mutableLongStateOf(0L) }
    // Non-null while a voice recording holds import protection; the value is the lease later
    // handed to finishMediaImportProtection.
    val voiceLease = remember { mutableStateOf<Long?>(null) }
    val cameraLease = remember { mutableStateOf<Long?>(null) }
    val cameraStarting = remember { mutableStateOf(false) }

    // Runs when room.key changes or the composer leaves composition: the recorder is cancelled
    // only if a voice lease is held, both leases are finished and cleared, and recording is reset
    // so the input row returns.
    DisposableEffect(room.key) {
        onDispose {
            val lease = voiceLease.value
            if (lease != null) {
                recorder.cancel()
                vm.finishMediaImportProtection(lease)
                voiceLease.value = null
            }
            recording.value = false
            cameraLease.value?.let(vm::finishMediaImportProtection)
            cameraLease.value = null
        }
    }
    // Keep the pending camera file protected while the capture is in progress.
    LaunchedEffect(cameraPath.value) {
        // The null check keeps at most one camera lease, so a new non-blank path while a lease is
        // held takes no second lease.
        if (cameraPath.value.isNotBlank() && cameraLease.value == null) {
            cameraLease.value = vm.beginMediaImportProtection(setOf(cameraPath.value))
        }
    }
    // Tick the recording timer while recording.
    LaunchedEffect(recording.value) {
        // The loop ends once recording turns false; with startedAt at 10000 and elapsedRealtime at
        // 12450, recordMs becomes 2450, so the shown time trails the real one by at most about 200
        // ms.
        while (recording.value) {
            recordMs = SystemClock.elapsedRealtime() - recorder.startedAt
            delay(200)
        }
    }

    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        importUris(vm, pickerRoom, pickerOwner, context, room, uris)
    }
    // Selection is capped at 20 items; both pickers share importUris and the saved room and owner
    // keys.
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(20)) { uris ->
        importUris(vm, pickerRoom, pickerOwner, context, room, uris)
    }
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        onCameraResult(vm, cameraPath, pickerRoom, cameraLease, cameraStarting, saved)
    }
    // Only reached when camera permission was not already granted; on the granted path the attach
    // sheet calls capture directly.
    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        onCameraPermissionResult(vm, context, room, cameraStarting, cameraPath, takePicture, pickerRoom, cameraLease, ok)
    }
    val askVideo = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        onCameraAndMicResult(vm, audio, recordingRoom, recordingOwner, showVideo, result)
    }
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        onMicPermissionResult(vm, audio, recordingRoom, recordingOwner, recorder, voiceLease, recording, ok)
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The bar appears for either a reply or an edit, and edit takes precedence for the title,
        // the preview and the close action.
        if (s.reply != null || s.editing != null) {
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.width(3.dp).height(34.dp).background(aw))
                Column(Modifier.weight(1f).padding(start = 8.dp)) {
                    // An edit shows a fixed label; a reply shows its author, or when that is blank
                    // either the own-message label or the room name; with neither present the
                    // title is empty.
                    val title = s.editing?.let { "Редактирование" } ?: s.reply?.let { it.author.ifBlank { if (it.own) "Вы" else room.name } }.orEmpty()
                    Text(title, color = aw, fontSize = 12.sp)
                    s.editing?.let { Text(it.preview, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }
                        ?: s.reply?.let { quoted -> ReplyPreviewContent(replyToMessage(quoted)) }
                }
                Glyph(
                    Icons.Outlined.Close,
                    "Отменить",
                    { if (s.editing != null) vm.cancelEdit() else vm.clearReply() },
                )
            }
        }
        // Each attachment's removal goes straight to the view model via removeAttachment.
        if (s.attachments.isNotEmpty()) ComposerAttachments(s.attachments, vm::removeAttachment)
        // While recording, this row replaces the shortcuts and text field entirely.
        if (recording.value) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.frostedControl()) {
                    Glyph(Icons.Outlined.Delete, "Отменить запись", { cancelVoice(recorder, vm, voiceLease, recording) }, pal.text)
                }
                Row(Modifier.weight(1f).frostedControl().heightIn(min = 44.dp).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("● Запись", Modifier.weight(1f), color = MaterialTheme.colorScheme.error, fontSize = 16.sp)
                    Text(elapsed(recordMs), color = pal.text, fontSize = 16.sp)
                }
                Box(Modifier.frostedControl()) {
                    // Sending goes through launchVoiceRecording with the recorder, owner key and
                    // lease, rather than through vm.send.
                    Glyph(Icons.AutoMirrored.Outlined.Send, "Отправить голосовое", { launchVoiceRecording(vm, recorder, recording, recordingOwner, voiceLease) }, pal.text)
                }
            }
        } else {
            BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
                // Widths under 360 dp use the compact layout.
                val compact = maxWidth < 360.dp
                val shortcutRow = @Composable {
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(20.dp),
                    ) {
                        Glyph(Icons.Outlined.PhotoCamera, "Камера", { attach = true }, aw)
                        Glyph(Icons.Outlined.Description, "Шаблоны", { templates = true }, aw)
                        // Flipping videoMode also switches the trailing button between video-note
                        // and voice recording.
                        Glyph(if (videoMode) Icons.Outlined.Videocam else Icons.Outlined.PhotoLibrary, if (videoMode) "Видео" else "Фото и видео", { videoMode = !videoMode }, aw)
                    }
                }
                // Space left for shortcuts after reserving room for the field and button: 340 dp
                // compact gives at most 208 dp, while 400 dp regular gives at most 204 dp.
                val shortcutWidth = if (compact) maxWidth - 132.dp else maxWidth - 196.dp
                Row(verticalAlignment = Alignment.Bottom) {
                    if (compact) {
                        Row(Modifier.widthIn(max = shortcutWidth), verticalAlignment = Alignment.CenterVertically) {
                            // In compact mode the shortcuts sit in a 48 dp tall, weighted box and
                            // scroll horizontally when they overflow.
                            Box(Modifier.weight(1f).height(48.dp), contentAlignment = Alignment.CenterStart) { shortcutRow() }
                        }
                        Spacer(Modifier.width(8.dp))
                        // The compact and regular branches differ only in the wrapper above and
                        // the final flag passed here.
                        GlassComposerInput(s.draft, vm::setDraft, "Сообщение", Modifier.weight(1f), true)
                    } else {
                        Row(Modifier.widthIn(max = shortcutWidth), verticalAlignment = Alignment.CenterVertically) { shortcutRow() }
                        Spacer(Modifier.width(8.dp))
                        GlassComposerInput(s.draft, vm::setDraft, "Сообщение", Modifier.weight(1f), false)
                    }
                    // A non-blank draft or any pending attachment turns the trailing button into
                    // send.
                    val hasAction = s.draft.isNotBlank() || s.attachments.isNotEmpty()
                    Spacer(Modifier.width(8.dp))
                    Box(Modifier.frostedControl()) {
                        Glyph(
                            if (hasAction) Icons.AutoMirrored.Outlined.Send else if (videoMode) Icons.Outlined.Videocam else Icons.Outlined.Mic,
                            if (hasAction) "Отправить" else if (videoMode) "Снять видеосообщение" else "Голосовое сообщение",
                            {
                                // Editing is checked first, so while editing a tap always commits
                                // the edit, whatever the draft holds.
                                when {
                                    s.editing != null -> vm.commitEdit()
                                    hasAction -> vm.send()
                                    else -> {
                                        // Room and owner are stored before asking, so the
                                        // permission callback can start recording for the right
                                        // room.
                                        recordingRoom.value = room.key
                                        recordingOwner.value = vm.mediaOwnerKey()
                                        // Video notes need both microphone and camera, requested
                                        // together; voice needs only the microphone.
                                        if (videoMode) askVideo.launch(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA))
                                        else askMic.launch(Manifest.permission.RECORD_AUDIO)
                                    }
                                }
                            },
                            if (hasAction) aw else pal.text,
                        )
                    }
                }
            }
        }
    }
    // Stop any video or voice recording once a call is active.
    LaunchedEffect(s.call) {
        // Keyed on s.call, so this runs when a call starts or changes; a non-null call closes the
        // video dialog and cancels any voice recording along with its lease.
        if (s.call != null) {
            showVideo.value = false
            cancelVoice(recorder, vm, voiceLease, recording)
        }
    }
    if (showVideo.value) {
        // The recorded video is sent for the current room with the saved owner key, and the
        // dialog's protected work is wrapped in withMediaImportProtection.
        VideoNoteRecordingDialog({ showVideo.value = false }, { recorded -> sendRecordedVideo(vm, room, recordingOwner, recorded) }) { block ->
            vm.withMediaImportProtection(block)
        }
    }
    if (attach) {
        ModalBottomSheet(onDismissRequest = { attach = false }, containerColor = pal.card) {
            // Match the sheet dialog's system bar icons to the palette.
            val sheetView = LocalView.current
            SideEffect {
                // The sheet's content view is parented by its dialog window; if that cast fails
                // nothing is changed. Running as a SideEffect reapplies this after every
                // composition, so palette changes are followed.
                val window = (sheetView.parent as? DialogWindowProvider)?.window
                if (window != null) {
                    val insetsController = WindowCompat.getInsetsController(window, sheetView)
                    // Dark bar icons are used on a light palette and light icons on a dark one.
                    insetsController.isAppearanceLightStatusBars = !pal.dark
                    insetsController.isAppearanceLightNavigationBars = !pal.dark
                }
            }
            Column(Modifier.padding(horizontal = 24.dp).padding(bottom = 24.dp)) {
            ActionRow("Камера", {
                attach = false
                // With camera permission already granted the capture starts at once; otherwise it
                // waits for the askCamera result.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    capture(context, room, vm, cameraStarting, cameraPath, takePicture, pickerRoom, cameraLease)
                } else askCamera.launch(Manifest.permission.CAMERA)
            }, icon = Icons.Outlined.PhotoCamera)
            ActionRow("Фото и видео", {
                // Each picker entry closes the sheet and records the room and owner keys before
                // launching, for the same reason as the recording flow.
                attach = false; pickerRoom.value = room.key; pickerOwner.value = vm.mediaOwnerKey(); pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
            }, icon = Icons.Outlined.PhotoLibrary)
            ActionRow("Файл", {
                // An any-type filter lets every document type be picked.
                attach = false; pickerRoom.value = room.key; pickerOwner.value = vm.mediaOwnerKey(); pick.launch(arrayOf("*/*"))
            }, icon = Icons.Outlined.Description)
            // Location and contact sharing are offered only for shared channels.
            if (room.channel.shared) {
                ActionRow("Геопозиция", { attach = false; location = true }, icon = Icons.Outlined.LocationOn)
                ActionRow("Контакт", { attach = false; contact = true }, icon = Icons.Outlined.PersonOutline)
            }
        }
        }
    }
    // Each sheet gets a dismiss callback that clears its own flag, which removes it from
    // composition.
    if (templates) TemplatesSheet(vm) { templates = false }
    if (contact) ShareContactSheet(room, vm) { contact = false }
    if (location) LocationSheet(room, vm) { location = false }
}
