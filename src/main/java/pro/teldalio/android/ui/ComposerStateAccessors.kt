package pro.teldalio.android.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.beginMediaImportProtection
import pro.teldalio.android.data.endMediaImportProtection
import pro.teldalio.android.data.withMediaImportProtection
import pro.teldalio.android.media.VoiceRecorder

private fun attachValue(attach: MutableState<Boolean>): Boolean {
    return attach.value
}

internal fun setAttach(attach: MutableState<Boolean>, value: Boolean) {
    attach.value = value
}

private fun templatesValue(templates: MutableState<Boolean>): Boolean {
    return templates.value
}

internal fun setTemplates(templates: MutableState<Boolean>, value: Boolean) {
    templates.value = value
}

private fun locationValue(location: MutableState<Boolean>): Boolean {
    return location.value
}

private fun setLocation(location: MutableState<Boolean>, value: Boolean) {
    location.value = value
}

private fun contactValue(contact: MutableState<Boolean>): Boolean {
    return contact.value
}

private fun setContact(contact: MutableState<Boolean>, value: Boolean) {
    contact.value = value
}

internal fun pickerRoomValue(pickerRoom: MutableState<String>): String {
    return pickerRoom.value
}

internal fun setPickerRoom(pickerRoom: MutableState<String>, value: String) {
    pickerRoom.value = value
}

private fun pickerOwnerValue(pickerOwner: MutableState<String>): String {
    return pickerOwner.value
}

private fun setPickerOwner(pickerOwner: MutableState<String>, value: String) {
    pickerOwner.value = value
}

internal fun getCameraPath(cameraPath: MutableState<String>): String {
    return cameraPath.value
}

internal fun setCameraPath(cameraPath: MutableState<String>, value: String) {
    cameraPath.value = value
}

internal fun videoModeValue(videoMode: MutableState<Boolean>): Boolean {
    return videoMode.value
}

internal fun setVideoMode(videoMode: MutableState<Boolean>, value: Boolean) {
    videoMode.value = value
}

private fun showVideoValue(showVideo: MutableState<Boolean>): Boolean {
    return showVideo.value
}

internal fun setShowVideo(showVideo: MutableState<Boolean>, value: Boolean) {
    showVideo.value = value
}

internal fun recordingRoomOf(recordingRoom: MutableState<String>): String {
    return recordingRoom.value
}

internal fun setRecordingRoom(recordingRoom: MutableState<String>, value: String) {
    recordingRoom.value = value
}

internal fun recordingOwnerOf(recordingOwner: MutableState<String>): String {
    return recordingOwner.value
}

internal fun setRecordingOwner(recordingOwner: MutableState<String>, value: String) {
    recordingOwner.value = value
}

private fun recordingValue(recording: MutableState<Boolean>): Boolean {
    return recording.value
}

internal fun setRecording(recording: MutableState<Boolean>, value: Boolean) {
    recording.value = value
}

private fun recordMsValue(recordMs: MutableLongState): Long {
    return recordMs.longValue
}

private fun setRecordMs(recordMs: MutableLongState, value: Long) {
    recordMs.longValue = value
}

internal fun voiceLeaseValue(voiceLease: MutableState<Long?>): Long? {
    return voiceLease.value
}

internal fun setVoiceLease(voiceLease: MutableState<Long?>, value: Long?) {
    voiceLease.value = value
}

internal fun cameraLeaseValue(cameraLease: MutableState<Long?>): Long? {
    return cameraLease.value
}

internal fun setCameraLease(cameraLease: MutableState<Long?>, value: Long?) {
    cameraLease.value = value
}

internal fun isCameraStarting(cameraStarting: MutableState<Boolean>): Boolean {
    return cameraStarting.value
}

internal fun setCameraStarting(cameraStarting: MutableState<Boolean>, value: Boolean) {
    cameraStarting.value = value
}

private fun voiceDisposeResult(
    vm: TeldalioViewModel,
    recorder: VoiceRecorder,
    voiceLease: MutableState<Long?>,
    recording: MutableState<Boolean>,
    cameraLease: MutableState<Long?>,
    scope: DisposableEffectScope
): DisposableEffectResult {
    // All cleanup on leaving composition goes through disposeHandler, with the voice and camera
    // lease states.
    return scope.onDispose {
        VoiceRecordingDisposable(vm, recorder, voiceLease, recording, cameraLease).dispose()
    }
}

internal fun cancelVoice(
    recorder: VoiceRecorder,
    vm: TeldalioViewModel,
    voiceLease: MutableState<Long?>,
    recording: MutableState<Boolean>
) {
    recorder.cancel()
    // A null lease means none is stored; otherwise it is ended once, then cleared so a later call
    // here does not end it again.
    voiceLeaseValue(voiceLease)?.let(vm::endMediaImportProtection)
    setVoiceLease(voiceLease, null)
    setRecording(recording, false)
}

internal fun startVoice(
    vm: TeldalioViewModel,
    recorder: VoiceRecorder,
    voiceLease: MutableState<Long?>,
    recording: MutableState<Boolean>
) {
    // The lease is taken before recording starts. If start() throws, the catch below ends it and
    // rethrows, so a failed start leaves no lease held.
    val lease = vm.beginMediaImportProtection()
    try {
        recorder.start()
        // The lease and recording flag are stored only after start() returns, so a throwing start
        // leaves both states untouched.
        setVoiceLease(voiceLease, lease)
        setRecording(recording, true)
    } catch (error: Exception) {
        vm.endMediaImportProtection(lease)
        throw error
    }
}

internal fun importUris(
    vm: TeldalioViewModel,
    pickerRoom: MutableState<String>,
    pickerOwner: MutableState<String>,
    context: Context,
    room: Room,
    uris: List<Uri>
) {
    // Key and owner are read when the picker returns and captured as plain strings, so later
    // changes to these states do not affect this import.
    val key = pickerRoomValue(pickerRoom)
    val owner = pickerOwnerValue(pickerOwner)
    vm.launch { vm.withMediaImportProtection { importUris(vm, key, owner, uris, context, room) } }
}

internal fun onCameraResult(
    vm: TeldalioViewModel,
    cameraPath: MutableState<String>,
    pickerRoom: MutableState<String>,
    cameraLease: MutableState<Long?>,
    cameraStarting: MutableState<Boolean>,
    ok: Boolean
) {
    // Path, room and lease are read before the states are reset, so the result uses the values set
    // when this capture began.
    val path = getCameraPath(cameraPath)
    val origin = pickerRoomValue(pickerRoom)
    val oldLease = cameraLeaseValue(cameraLease)
    setCameraPath(cameraPath, "")
    setCameraLease(cameraLease, null)
    // The flag is raised before the launch so it is already set while the result block runs; the
    // blank-path branch lowers it again at once.
    setCameraStarting(cameraStarting, true)
    if (path.isNotBlank()) {
        vm.launch { importCameraCapture(vm, path, ok, origin, oldLease, cameraStarting) }
    } else {
        // With a blank path there is nothing to process, so any held lease is ended here rather
        // than kept open.
        oldLease?.let(vm::endMediaImportProtection)
        setCameraStarting(cameraStarting, false)
    }
}
