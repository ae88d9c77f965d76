/*
 * Builds a JSON snapshot of a Message for pinning, and turns a pinned-messages response back into
 * Messages. pinSnapshot writes optional blocks only when their data is present, while
 * decodePinnedMessages checks the status, decodes each pin's nested message against the room's
 * profile and chat, and drops repeats.
 */
package pro.teldalio.android.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal fun pinSnapshot(message: Message): JsonObject = buildJsonObject {
    put("_id", message.id)
    put("type", message.type)
    put("content", message.text)
    // Own messages carry the fixed marker "myOwnID" instead of the real sender.
    put("senderId", if (message.own) "myOwnID" else message.sender)
    put("username", message.author)
    put("raw_timestamp", message.time)
    put("deleted", message.deleted)
    put("edited", message.edited)
    // The contact block appears if either the name or the phone is non-empty.
    if (message.contactName.isNotEmpty() || message.contactPhone.isNotEmpty()) put("contact", obj(
        "display_name" to message.contactName,
        "phone" to message.contactPhone
    ))
    // Location needs both coordinates; one null coordinate omits the whole block.
    if (message.latitude != null && message.longitude != null) put("location", obj(
        "latitude" to message.latitude,
        "longitude" to message.longitude
    ))
    if (message.subject.isNotEmpty()) put("subject", message.subject)
    message.recording?.let { put("call_recording", obj(
        "call_id" to it.id,
        "url" to it.url,
        "expires_at" to it.expires,
        "duration_ms" to it.durationMs
    )) }
    put("seen", message.seen)
    put("distributed", message.delivered)
    put("files", buildJsonArray { message.files.forEach { file ->
        add(buildJsonObject {
            // An empty type falls back to the MIME string.
            put("type", file.type.ifEmpty { file.mime })
            put("name", file.name)
            put("url", file.url)
            if (file.expires > 0) put("expired", file.expires)
            put("isRound", file.videoNote)
            put("audioDuration", file.duration)
        })
    } })
}

internal fun decodePinnedMessages(response: JsonObject, room: Room): List<Message> {
    if (response.str("status") != "success") error("Не удалось загрузить закреплённые сообщения")
    // Non-object entries are skipped, and for duplicate ids the first pin wins.
    return response.array("pins").mapNotNull { it as? JsonObject }.map { pin ->
        Message.decode(pin.child("message"), room.profile.uuid, room.chatId)
    }.distinctBy(Message::id)
}
