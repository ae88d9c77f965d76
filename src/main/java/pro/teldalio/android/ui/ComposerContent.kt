/*
 * Builds the message composer row of a chat room: action buttons, the draft text field and one
 * trailing button that either sends or starts recording. ComposerContent is a composable function
 * object called with the parent's BoxWithConstraintsScope. It reads the draft and attachments from
 * AppState and writes only through the MutableState holders and launchers it was given, so every
 * change lands in the caller's state. The trailing button shows send whenever a draft or
 * attachment exists. Otherwise, on voice channels, its record callback checks for a call, the
 * channel, reply or edit mode and permissions before it shows video, starts voice or requests
 * permissions.
 */
package pro.teldalio.android.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.Channel
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.mediaOwnerKey
import pro.teldalio.android.media.AudioController
import pro.teldalio.android.media.VoiceRecorder

/**
 * Holds no state of its own; each MutableState field belongs to the caller, which keeps it across
 * recompositions.
 */
private class ComposerContent(
    private val state: AppState,
    private val model: TeldalioViewModel,
    private val room: Room,
    private val palette: Palette,
    private val attachState: MutableState<Boolean>,
    private val templatesState: MutableState<Boolean>,
    private val videoModeState: MutableState<Boolean>,
    private val recordingRoomState: MutableState<String?>,
    private val recordingOwnerState: MutableState<String?>,
    private val context: Context,
    private val audio: AudioController,
    private val showVideoState: MutableState<Boolean>,
    private val videoPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val recorder: VoiceRecorder,
    private val micPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val voiceLeaseState: MutableState<Long?>,
    private val recordingState: MutableState<Boolean>,
) : @Composable (BoxWithConstraintsScope) -> Unit {

    @Composable
    override operator fun invoke(scope: BoxWithConstraintsScope) {
        val measurer = rememberTextMeasurer()
        val density = LocalDensity.current
        // Reserves 210dp of the available width for the buttons; coerceAtLeast(1) keeps the
        // constraint positive, so a 200dp width measures against 1px instead of a negative width.
        val textWidthPx = with(density) { (scope.maxWidth - 210.dp).roundToPx().coerceAtLeast(1) }
        val draft = state.draft
        // Recomputed only when the draft, width or measurer change. Drafts over 2048 characters
        // count as multiline without measuring; otherwise measuring stops at maxLines 3, so
        // lineCount reaches 3 only once the text fills three or more lines.
        val multiline = remember(draft, textWidthPx, measurer) {
            state.draft.length > 2048 || measurer.measure(
                text = state.draft,
                style = ComposerInputStyle,
                maxLines = 3,
                constraints = Constraints(maxWidth = textWidthPx),
            ).lineCount >= 3
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The multiline result is passed as column, so the action layout follows the draft's
            // height.
            ComposerActions(
                column = multiline,
                attachments = AttachActions(palette, attachState),
                templates = TemplateActions(templatesState, palette),
            )
            // Weight 1f gives the text field whatever width the buttons leave; focusKey ties focus
            // to the current room.
            ComposerTextInput(text = state.draft, onTextChange = DraftChange(model), focusKey = room.key, modifier = Modifier.weight(1f))
            // The same emptiness test is repeated below, so the frosted background always goes
            // with the record button and the accent circle with the send button.
            val sendBackground = if (state.draft.isBlank() && state.attachments.isEmpty()) {
                Modifier.frostedControl()
            } else {
                Modifier.background(palette.accent, CircleShape)
            }
            Box(modifier = sendBackground, contentAlignment = Alignment.TopStart) {
                if (state.draft.isBlank() && state.attachments.isEmpty()) {
                    // On a channel without voice and an empty composer, the box stays empty.
                    if (room.channel.voice) {
                        val videoMode = videoModeState.value
                        val videoNoteAllowed = room.channel in setOf(Channel.TG, Channel.WZ)
                        // Keyed on the state holder rather than its value, so the toggle lambda
                        // stays the same object across recompositions.
                        val toggleVideo = remember(videoModeState) { { videoModeState.value = !videoModeState.value } }
                        val onRecord = remember(recordingRoomState, room, recordingOwnerState, model, state, videoModeState, context, audio, showVideoState, videoPermission, recorder, micPermission) {
                            {
                                // Room and owner are recorded before any check, so they are set
                                // even when recording is refused below.
                                recordingRoomState.value = room.key
                                recordingOwnerState.value = model.mediaOwnerKey()
                                // An active call blocks both video and voice recording.
                                if (state.call != null) {
                                    model.error("Завершите звонок перед записью")
                                } else if (videoModeState.value && room.channel in setOf(Channel.TG, Channel.WZ)) {
                                    // Video notes only on TG and WZ; other channels fall through to voice recording.
                                    if (state.reply != null || state.editing != null) {
                                        model.error("Чтобы записать кружочек, сначала отмените ответ или редактирование сообщения")
                                    } else {
                                        val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                                        // Both camera and microphone must be granted; playback is
                                        // paused before the video surface is shown, and a missing
                                        // grant requests both together.
                                        if (permissions.all { value -> ContextCompat.checkSelfPermission(context, value) == PackageManager.PERMISSION_GRANTED }) {
                                            audio.pause()
                                            showVideoState.value = true
                                        } else {
                                            videoPermission.launch(permissions)
                                        }
                                    }
                                } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                                    // A failure in pause or startVoice is shown as an error that
                                    // includes the exception message, instead of escaping the
                                    // click handler.
                                    try {
                                        audio.pause()
                                        startVoice(model, recorder, voiceLeaseState, recordingState)
                                    } catch (failure: Exception) {
                                        model.error(buildString {
                                            append("Не удалось начать запись: ")
                                            append(failure.message)
                                        })
                                    }
                                } else {
                                    // Without the microphone grant only the permission request is
                                    // made; recording does not start on this click.
                                    micPermission.launch(Manifest.permission.RECORD_AUDIO)
                                }
                            }
                        }
                        RecordingGestureButton(videoMode, videoNoteAllowed, toggleVideo, onRecord)
                    }
                } else {
                    // Remembered per model so the button keeps the same click lambda while the
                    // model is unchanged.
                    val onSend = remember(model) { { model.send() } }
                    IconButton(onClick = onSend, modifier = Modifier.size(44.dp)) {
                        SendIcon(state)
                    }
                }
            }
        }
    }

}

/**
 * Returns a composable that sets the attachments flag to true when tapped; it never resets the
 * flag.
 */
private fun AttachActions(palette: Palette, attach: MutableState<Boolean>): @Composable () -> Unit = {
    Glyph(Icons.Outlined.AttachFile, "Вложения", { attach.value = true }, palette.accent)
}

/**
 * Returns a composable that sets the templates flag to true when tapped, the same way as the
 * attachments action.
 */
private fun TemplateActions(templates: MutableState<Boolean>, palette: Palette): @Composable () -> Unit = {
    Glyph(Icons.Outlined.Description, "Шаблоны", { templates.value = true }, palette.accent)
}

/**
 * A method reference, so each draft edit goes straight to the model's setDraft.
 */
private fun DraftChange(model: TeldalioViewModel): (String) -> Unit = model::setDraft

@Composable
private fun SendIcon(state: AppState) {
    // The content description changes with the attachments list, so accessibility services say
    // whether attachments will be sent.
    Icon(Icons.AutoMirrored.Outlined.Send, if (state.attachments.isEmpty()) "Отправить" else "Отправить вложения", tint = Color.White)
}
