package pro.teldalio.android.data

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

// The view model's members that only the composer calls: pending attachments, media import
// protection, camera captures, video notes, templates, location and contact messages.

private const val CAMERA_CAPTURES = "media-work.captures"

/** The account that owns media picked or recorded now; a pick that returns under another is dropped. */
fun TeldalioViewModel.mediaOwnerKey(): String = cacheKey()

/** Adds [files] to the open chat's pending attachments. */
fun TeldalioViewModel.attachments(files: List<PendingFile>) = _state.update { it.copy(attachments = it.attachments + files) }

/** Attaches imported [files] only while the chat [key] is still open for the same account [owner]. */
fun TeldalioViewModel.attachImportedMedia(key: String, owner: String, files: List<PendingFile>) {
    if (files.isNotEmpty() && state.value.selected?.key == key && mediaOwnerKey() == owner) attachments(files)
}

fun TeldalioViewModel.removeAttachment(index: Int) =
    _state.update { s -> s.copy(attachments = s.attachments.filterIndexed { i, _ -> i != index }) }

/** Whether a pending attachment or a protected import still uses the file at [path]. */
fun TeldalioViewModel.hasMediaReference(path: String): Boolean =
    state.value.attachments.any { it.path == path } || mediaProtection.referenced(path)

/** Keeps media cleanup off [paths] (and off anything being imported) until the lease ends. */
fun TeldalioViewModel.beginMediaImportProtection(paths: Set<String> = emptySet()): Long = mediaProtection.protect(paths)

fun TeldalioViewModel.endMediaImportProtection(lease: Long) = mediaProtection.release(lease)

fun TeldalioViewModel.finishMediaImportProtection(lease: Long) = endMediaImportProtection(lease)

suspend fun TeldalioViewModel.withMediaImportProtection(block: suspend () -> Unit) {
    val lease = beginMediaImportProtection()
    try {
        block()
    } finally {
        endMediaImportProtection(lease)
    }
}

/** A voice recording left unsent: its lease ends. */
fun TeldalioViewModel.cancelPendingVoiceComplete(lease: Long) = endMediaImportProtection(lease)

// Camera captures in progress, kept in the store so a capture survives the process while the camera is in front.

private fun TeldalioViewModel.cameraCaptures(): Map<String, PendingCameraCapture> = store.read(CAMERA_CAPTURES)
    ?.let { runCatching { wireJson.decodeFromString<Map<String, PendingCameraCapture>>(it) }.getOrNull() }
    .orEmpty()

private fun TeldalioViewModel.saveCameraCaptures(captures: Map<String, PendingCameraCapture>) =
    store.write(CAMERA_CAPTURES, captures.takeIf { it.isNotEmpty() }?.let { wireJson.encodeToString(it) })

fun TeldalioViewModel.registerCameraCapture(path: String) =
    saveCameraCaptures(cameraCaptures() + (path to PendingCameraCapture(path, mediaOwnerKey(), System.currentTimeMillis())))

fun TeldalioViewModel.ownsCameraCapture(path: String): Boolean = cameraCaptures()[path]?.owner == mediaOwnerKey()

fun TeldalioViewModel.finishCameraCapture(path: String) = saveCameraCaptures(cameraCaptures() - path)

fun TeldalioViewModel.discardCameraCapture(path: String) = finishCameraCapture(path)

/** Sends a recorded video note to the chat [roomKey] it was recorded in, unless the account changed since. */
fun TeldalioViewModel.sendVideoNote(roomKey: String, file: PendingFile, owner: String) {
    val s = state.value
    val room = s.selected?.takeIf { it.key == roomKey } ?: s.rooms.firstOrNull { it.key == roomKey }
    if (room == null || owner != mediaOwnerKey()) {
        File(file.path).delete()
        return
    }
    sendToRoom(room, "", listOf(file.copy(isVideoNote = true)))
}

// Templates.

suspend fun TeldalioViewModel.templates(): List<Template> =
    wireJson.decodeFromJsonElement(api.request("/messanger/templates")["templates"] ?: JsonArray(emptyList()))

suspend fun TeldalioViewModel.createTemplate(text: String, tag: String) {
    api.request("/messanger/templates/create", "POST", obj("text" to text, "tag" to tag, "scope" to "personal"))
}

suspend fun TeldalioViewModel.updateTemplate(id: Long, text: String, tag: String) {
    api.request("/messanger/templates/update", "POST", obj("id" to id, "text" to text, "tag" to tag))
}

suspend fun TeldalioViewModel.deleteTemplate(id: Long) {
    api.request("/messanger/templates/delete", "POST", obj("id" to id))
}

/** The template's text for [room], with the contact's name in place of {{contact_name}}. */
fun TeldalioViewModel.renderTemplate(template: Template, room: Room): String = template.text.replace("{{contact_name}}", room.name)

fun TeldalioViewModel.sendTemplate(template: Template) {
    val room = state.value.selected ?: return
    sendToRoom(room, renderTemplate(template, room), emptyList())
}

// Location and contact messages.

/** Sends the chosen point to [room] and closes the sheet; a failure stays in the sheet. */
suspend fun TeldalioViewModel.saveLocation(
    room: Room,
    close: () -> Unit,
    saving: MutableState<Boolean>,
    latitude: MutableState<Double>,
    longitude: MutableState<Double>,
    name: MutableState<String>,
    error: MutableState<String?>,
) {
    saving.value = true
    error.value = null
    try {
        roomRequest(room, "/messanger/message/location", obj("latitude" to latitude.value, "longitude" to longitude.value, "address" to name.value))
        close()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = explain(e)
    } finally {
        saving.value = false
    }
}

suspend fun TeldalioViewModel.shareContact(room: Room, name: String, phone: String) {
    roomRequest(room, "/messanger/message/contact", obj("name" to name, "phone" to phone))
}

private suspend fun TeldalioViewModel.roomRequest(room: Room, path: String, body: JsonObject) =
    api.request(
        path,
        "POST",
        body,
        mapOf("profile_id" to room.profile.uuid, "chat_id" to room.chatId),
        token = room.profile.token.ifEmpty { api.token },
    )
