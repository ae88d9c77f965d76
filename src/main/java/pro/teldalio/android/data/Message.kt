/*
 * Models a chat message and turns loosely shaped JSON payloads into it. Message.decode reads id,
 * type and text from several alternative key spellings, builds the attachment list either from an
 * array of file objects or from flat file fields on the message itself, then derives reply,
 * reactions, call recording, contact, location and delivery state. When the payload is flagged
 * deleted, the visible fields are emptied and the decoded content is kept in
 * retainedDeletedContent instead. The computed properties read these decoded fields, and
 * incomingReadId uses them to pick the id that marks a chat read.
 */
package pro.teldalio.android.data

import java.net.URI
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Only id, profileId and chatId are required. rowId gets a fresh random UUID on every
 * construction, so two messages built from the same data without an explicit rowId are not equal
 * as data objects.
 */
@Serializable
data class Message(
    val id: String,
    val profileId: String,
    val chatId: String,
    val text: String = "",
    val type: String = "text",
    val time: Long = 0,
    val own: Boolean = false,
    val sender: String = "",
    val author: String = "",
    val taskId: String = "",
    val rowId: String = UUID.randomUUID().toString(),
    val files: List<MediaFile> = emptyList(),
    val deleted: Boolean = false,
    val edited: Boolean = false,
    val delivered: Boolean = false,
    val seen: Boolean = false,
    val pending: Boolean = false,
    val failure: String = "",
    val groupId: String = "",
    val reply: Reply? = null,
    val reactions: Map<String, Set<String>> = emptyMap(),
    val subject: String = "",
    val recording: Recording? = null,
    val contactName: String = "",
    val contactPhone: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val richText: String = "",
    val retainedDeletedContent: DeletedMessageContent? = null,
    val forwarded: Boolean = false,
    val forwardedFrom: String = "",
    val transcription: String = "",
) {
    /**
     * Keeps only the non-blank ids, and duplicates collapse: id "42", taskId "42" and rowId "r1"
     * give {"42", "r1"}.
     */
    val aliases: Set<String>
        get() = setOf(id, taskId, rowId).filter { it.isNotBlank() }.toSet()

    /**
     * A message whose id still equals its taskId is not readable. For example, id "t1" with taskId
     * "t1" gives false, while an empty taskId never blocks the result.
     */
    val readable: Boolean
        get() = id.isNotBlank() && !pending && failure.isEmpty() && (taskId.isEmpty() || id != taskId)

    /**
     * The comparison is case-sensitive. decode lowercases the type, so decoded messages match
     * regardless of the payload's casing.
     */
    val system: Boolean
        get() = type in setOf("system", "teldalio_system")

    /**
     * The first matching branch wins. A deleted flag beats everything, and non-blank text beats
     * attachments, so an image with a caption previews as its caption.
     */
    val preview: String
        get() = when {
            deleted -> "Сообщение удалено"
            text.isNotBlank() -> text.plain()
            files.firstOrNull()?.audio == true || type in setOf("audio", "ptt", "voice") -> "Голосовое сообщение"
            files.firstOrNull()?.image == true || type in setOf("image", "photo", "sticker") -> "Изображение"
            files.firstOrNull()?.video == true || type in setOf("video", "video_note") -> "Видео"
            // Reached only when the first file is not audio, image or video (a document, say). Its
            // name is shown.
            files.isNotEmpty() -> files.first().name
            // Checked after files, so a contact message that also carries files previews as the
            // file.
            contactName.isNotEmpty() || type in setOf("vcard", "contact", "contacts", "array_vcard") -> "Контакт"
            type in setOf("geo", "location") -> "Геопозиция"
            // Every other type, including polls, falls to the unsupported label.
            type == "call" -> "Звонок"
            else -> "Неподдерживаемый тип сообщения"
        }

    companion object {
        /**
         * profile and chat fill profileId and chatId only when the JSON itself carries no profile
         * or chat id.
         */
        fun decode(j: JsonObject, profile: String = "", chat: String = ""): Message {
            val id = j.str("id", "_id", "message_id")
            val rawBody = j["body"]
            // body can be an object, a string or an array. Only the object form is read here. The
            // other forms are handled separately via stringBody and the vCard and contacts arrays.
            val body = rawBody as? JsonObject ?: obj()
            val forward = j.child("forward_message")
            val ownerFlag = j.flag("fromMe") || j.flag("isMe") ||
                j.flag("is_me") || j.str("senderId") == "myOwnID" ||
                j.str("wh_type").contains("outgoing")
            val own = ownerFlag
            // A forwarded payload's type takes precedence over the root type. The result is
            // lowercased and defaults to "text", and "item" is folded into "text".
            val rawType = forward.str("type").ifEmpty { j.str("type") }.ifEmpty { "text" }.lowercase()
            val type = if (rawType == "item") "text" else rawType
            val stringBody = (j["body"] as? JsonPrimitive)?.contentOrNull.orEmpty()
            // Text sources are tried in order: forwarded body or caption, then root content, then
            // a string body, then text-like fields of an object body, then the root caption.
            val text = forward.str("body", "caption")
                .ifEmpty { j.str("content") }
                .ifEmpty { stringBody }
                .ifEmpty { body.str("caption", "text", "body", "event") }
                .ifEmpty { j.str("caption") }
                .ifEmpty { forward.str("body", "caption") }
            val s3 = j.child("s3Info")
            // Uses the first non-empty array among files, attaches and attachments. Elements that
            // are not objects are skipped but still count toward index, so a file's sourceIndex is
            // its position in the original array.
            val arrayFiles = listOf("files", "attaches", "attachments")
                .mapNotNull { j[it] as? JsonArray }
                .firstOrNull { it.isNotEmpty() }
                .orEmpty()
                .mapIndexedNotNull { index, element ->
                    (element as? JsonObject)?.let {
                        decodeFile(type, j, id, body, forward, it, index)
                    }
                }
            // A single file is synthesized from flat fields only when no array produced files. It
            // needs either a media-like type or some file name or mimetype field.
            val legacyFile = if (
                (
                    type in setOf("image", "photo", "video", "video_note", "sticker", "audio", "ptt", "voice", "document", "file", "webm") ||
                        body.str("fileName", "file_name", "mimetype").isNotEmpty() ||
                        j.str("file_link", "file_name").isNotEmpty()
                    ) &&
                arrayFiles.isEmpty()
            ) {
                // The flat fields are repacked into one file object and decoded through the same
                // decodeFile path as array entries, with index 0.
                decodeFile(
                    type,
                    j,
                    id,
                    body,
                    forward,
                    obj(
                        "url" to s3.str("url").ifEmpty { j.str("file_link") }.ifEmpty { forward.str("file_link") },
                        "name" to j.str("file_name").ifEmpty { body.str("fileName", "file_name") },
                        "type" to type,
                        "mimetype" to j.str("mimetype").ifEmpty { body.str("mimetype") },
                        "expire" to s3.num("expire"),
                        "width" to body.num("width"),
                        "height" to body.num("height"),
                        "duration" to body.num("duration"),
                    ),
                    0,
                )
            } else {
                null
            }
            // At most one of the two sources contributes, because legacyFile is null whenever
            // arrayFiles is non-empty.
            val files = arrayFiles + listOfNotNull(legacyFile)

            // A reply is decoded only when the quoted message carries an id under one of the
            // listed keys.
            val hasReply = j.child("reply_message", "replyMessage").str("id", "_id", "message_id", "stanzaId", "stanza_id", "stanzaID").isNotEmpty()
            val reply = if (hasReply) decodeReplyPreview(j.child("reply_message", "replyMessage"), profile, chat) else null

            // Two reaction shapes are accepted. An object maps each emoji to an array of user ids.
            // An array holds {reaction, user_id} entries merged per emoji, so two "👍" entries from
            // users a and b give {"👍": {a, b}}.
            val reactionBootstrap = buildMap {
                when (val value = j["reactions"]) {
                    is JsonObject -> value.forEach { (key, item) ->
                        put(key, (item as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }?.toSet().orEmpty())
                    }
                    is JsonArray -> value.forEach { item ->
                        val entry = item as? JsonObject ?: return@forEach
                        val emoji = entry.str("reaction")
                        val user = entry.str("user_id")
                        // Entries missing either the emoji or the user are ignored.
                        if (emoji.isNotEmpty() && user.isNotEmpty()) put(emoji, (this[emoji].orEmpty() + user))
                    }
                    else -> Unit
                }
            }
            val recordingObject = j.child("call_recording")
            // A recording exists only when call_id is non-empty. The other fields may be empty or
            // zero.
            val recording = recordingObject.str("call_id").takeIf { it.isNotEmpty() }?.let {
                Recording(
                    callId = it,
                    url = recordingObject.str("url"),
                    expiresAt = recordingObject.str("expires_at"),
                    durationMs = recordingObject.num("duration_ms"),
                )
            }
            val deletedFlag = j.flag("deleted", j.flag("isDeleted"))
            // An empty or absent contact object falls back to the body object.
            val contactObject = j.child("contact").takeIf { it.isNotEmpty() } ?: body
            var contactName = contactObject.str("display_name", "displayName", "name").ifEmpty { j.str("contact_name") }
            var contactPhone = contactObject.str("phone", "phoneNumber")
            val contactVcardFields = rawBody as? JsonArray
            var displayText = text
            // For single-contact types, a body given as a vCard field array overrides the name and
            // phone read above.
            if (type in setOf("contact", "vcard") && contactVcardFields != null) {
                val (name, phone) = decodeContactFields(contactVcardFields)
                contactName = name
                contactPhone = phone
            }
            // For multi-contact types, the text becomes one "name, phone" line per contact. For
            // example, [[Name=A, Phone=1], {name: B}] gives "A, 1\nB", and contacts with neither
            // field are dropped.
            if (type in setOf("contacts", "array_vcard")) {
                val contacts = j.array("contacts").ifEmpty { rawBody as? JsonArray ?: JsonArray(emptyList()) }
                displayText = contacts.mapNotNull { item ->
                    when (item) {
                        is JsonArray -> decodeContactFields(item).let { (name, phone) ->
                            listOf(name, phone).filter { it.isNotEmpty() }.joinToString(", ")
                        }
                        is JsonObject -> listOf(
                            item.str("displayName", "display_name", "name"),
                            item.str("phone", "phoneNumber"),
                        ).filter { it.isNotEmpty() }.joinToString(", ")
                        else -> null
                    }
                }.filter { it.isNotEmpty() }.joinToString("\n")
            }
            // A call without text gets an outgoing or incoming label chosen by own.
            if (type == "call" && displayText.isBlank()) {
                displayText = if (own) "Исходящий звонок" else "Входящий звонок"
            }
            // Poll text is always replaced by the unsupported label, whatever the payload says.
            if (type in setOf("poll", "poll_vote")) displayText = "Неподдерживаемый тип сообщения"
            // Evaluates only when at least one file exists. It asks isMediaSourceUrl whether the
            // text is one of the candidate media links, passing whether the text is just the raw
            // body.
            val transport = files.any {
                isMediaSourceUrl(
                    displayText,
                    files.map(MediaFile::url) + listOf(
                        s3.str("url"),
                        j.str("file_link"),
                        forward.str("file_link"),
                    ),
                    displayText == forward.str("body").ifEmpty { stringBody },
                )
            }
            // A body that only carries the media link is replaced by the caption
            val displaySource =
                if (transport || files.any { it.duplicatesHhResumeLink(displayText) }) {
                    // The caption replaces text that is only a link. Without a caption, the text
                    // becomes empty.
                    forward.str("caption").ifEmpty { j.str("caption") }
                } else {
                    displayText
                }
            // Text that just repeats a file's url or name is dropped
            val source = displaySource.takeUnless { candidate ->
                files.any { candidate == it.url || candidate == it.name || it.duplicatesHhResumeLink(candidate) }
            }.orEmpty()
            // rendered is computed before the deleted check, so retainedDeletedContent still gets
            // the plain text of a deleted message.
            val rendered = source.plain()
            val finalText = if (deletedFlag) "" else rendered
            val delivery = j.str("delivery_status")
            // Precedence is a root location object, then a location object inside body, then body
            // itself.
            val locationObject = j.child("location").takeIf { it.isNotEmpty() } ?: body.child("location").takeIf { it.isNotEmpty() } ?: body
            // Non-numeric or out-of-range coordinates become null. For example, "91.5" gives a
            // null latitude, while "-33.9" is kept.
            val latitude = locationObject.str("latitude", "lat", "degreesLatitude").toDoubleOrNull()
                ?.takeIf { it in -90.0..90.0 }
            val longitude = locationObject.str("longitude", "lon", "lng", "degreesLongitude").toDoubleOrNull()
                ?.takeIf { it in -180.0..180.0 }
            // A "read" or "seen" delivery status sets both delivered and seen. groupId skips blank
            // values and "0", preferring media_info.grouped_id over the root field.
            return Message(
                id = id,
                profileId = j.str("profile_id", "profileId").ifEmpty { profile },
                chatId = j.str("chatId", "chat_id", "raw_chat_id").ifEmpty { chat },
                text = finalText,
                type = type,
                time = j.messageTime("raw_timestamp", "time", "timestamp", "date"),
                own = own,
                sender = j.str("from", "senderId"),
                author = j.str("senderName", "sender_name", "username", "author", "manager_name"),
                taskId = j.str("task_id", "taskId"),
                files = if (deletedFlag) emptyList() else files,
                deleted = deletedFlag,
                edited = j.flag("edited", j.flag("isEdited")),
                delivered = j.flag("distributed") || delivery in setOf("delivered", "read", "seen"),
                seen = j.flag("seen", j.flag("isRead")) || delivery in setOf("read", "seen"),
                failure = if (delivery == "error") {
                    // An "error" delivery status fills failure with the payload's error or detail,
                    // or a default label. This in turn makes readable false.
                    j.str("error", "detail").ifEmpty { "Сообщение не отправлено" }
                } else {
                    ""
                },
                groupId = sequenceOf(
                    j.child("media_info").str("grouped_id"),
                    j.str("grouped_id", "groupedId"),
                ).map(String::trim)
                    .firstOrNull { value -> value.isNotEmpty() && value != "0" }
                    .orEmpty(),
                reply = if (deletedFlag) null else reply,
                reactions = if (deletedFlag) emptyMap() else reactionBootstrap,
                subject = j.str("subject"),
                recording = if (deletedFlag) null else recording,
                contactName = if (deletedFlag) "" else contactName,
                contactPhone = if (deletedFlag) "" else contactPhone,
                latitude = if (deletedFlag) null else latitude,
                longitude = if (deletedFlag) null else longitude,
                richText = if (!deletedFlag && finalText.isNotBlank() &&
                    Regex("</?(?:a|b|strong|em|i|u|s|strike|del|code|pre|p|div|br|ul|ol|li|blockquote|h[1-6])(?:\\s|>)", RegexOption.IGNORE_CASE).containsMatchIn(displayText)
                ) {
                    // richText keeps the raw displayText, not the plain version, and only when it
                    // contains one of the listed HTML tags and the message is not deleted.
                    displayText
                } else {
                    ""
                },
                retainedDeletedContent = if (deletedFlag) DeletedMessageContent(
                    text = rendered,
                    files = files,
                    reply = reply,
                    recording = recording,
                    contactName = contactName,
                    contactPhone = contactPhone,
                    latitude = latitude,
                    longitude = longitude,
                    subject = j.str("subject"),
                ) else null,
                forwarded = forward.isNotEmpty() || j.flag("forwarded"),
                forwardedFrom = forward.str("contact_name").trim().ifEmpty { j.str("forwardedFrom").trim() },
                transcription = if (deletedFlag) "" else j.str("transcription").trim(),
            )
        }

        /**
         * Reads a vCard given as an array of {Key, Value} objects. Keys are lowercased, so
         * "DisplayName" matches, and a later duplicate key overwrites an earlier one in toMap.
         */
        private fun decodeContactFields(fields: JsonArray): Pair<String, String> {
            val objectFields = fields.mapNotNull { item ->
                (item as? JsonObject)?.let { it.str("Key", "key").lowercase() to it.str("Value", "value") }
            }.toMap()
            // displayname wins over name. A missing phone gives an empty string.
            return (objectFields["displayname"].orEmpty().ifEmpty { objectFields["name"].orEmpty() }) to
                objectFields["phone"].orEmpty()
        }

        /**
         * f is the file object being decoded, b the message body, and root the whole message. type
         * and id come from the enclosing message.
         */
        private fun decodeFile(
            type: String,
            root: JsonObject,
            id: String,
            b: JsonObject,
            forward: JsonObject,
            f: JsonObject,
            index: Int,
        ): MediaFile {
            val s3 = f.child("s3Info")
            // The file's own link fields are preferred over its s3Info url.
            val url = f.str("url", "file_link", "link", "fileURL").ifEmpty { s3.str("url") }
            val rawName = f.str("file_name", "fileName", "name", "title")
                .ifEmpty { b.str("fileName", "file_name") }
            // Without an explicit name, the last URL path segment is used. A URL that URI cannot
            // parse yields "", and the generic "Файл" label is then used.
            val decodedName = rawName.ifEmpty {
                runCatching { URI(url).path.substringAfterLast('/') }.getOrDefault("")
            }
            val name = decodedName.ifEmpty { "Файл" }
            // A file is round if the message type is video_note or either the file or the
            // message's media_info says so.
            val round = type == "video_note" || f.flag("isRound") || f.flag("is_round") || root.child("media_info").flag("is_round")
            val mime = f.str("mimetype", "mime_type", "mimeType", "mime")
                .ifEmpty { forward.str("mimetype") }.ifEmpty { b.str("mimetype") }
            // The extension comes from ext, else the mime subtype, else the name suffix, else the
            // file or message type, lowercased. For example, mime "image/png" gives "png", and no
            // mime with name "a.PDF" gives "pdf".
            val ext = f.str("ext").ifEmpty { mime.substringAfter('/', "") }.ifEmpty { name.substringAfterLast('.', "") }
                .ifEmpty { f.str("type") }.ifEmpty { type }.lowercase()
            // Used only when no mimetype was found. An extension of "jpg" gives "image/jpeg", and
            // unknown extensions give "application/octet-stream".
            val finalMime = mime.ifEmpty {
                when (ext) {
                    "sticker", "gif", "jpg", "png", "jpeg", "webp", "image", "photo" ->
                        "image/" + if (ext == "jpg") "jpeg" else ext
                    "video_note", "mp4", "video" -> "video/mp4"
                    "ogg", "ptt", "opus", "audio", "voice" -> "audio/ogg"
                    "webm" -> "video/webm"
                    else -> "application/octet-stream"
                }
            }
            // A non-positive file width falls back to media_info, which may itself yield 0. Height
            // below works the same way.
            val fileWidth = f.num("width").toInt().takeIf { it > 0 }
                ?: root.child("media_info").num("width").toInt()
            val fileHeight = f.num("height").toInt().takeIf { it > 0 }
                ?: root.child("media_info").num("height").toInt()
            val fileDuration = f.num("duration", "seconds", "audioDuration", "audio_duration")
            // The file's own expiry is used when positive. Otherwise the s3Info expiry applies.
            val expire = f.num("expire", "expires", "expired").takeIf { it > 0 } ?: s3.num("expire")
            val fileExpires = expire.seconds()
            // sourceId and sourceIndex tie each file back to its message id and its position in
            // the attachment list.
            val entry = MediaFile(
                url = url,
                name = name,
                mime = finalMime,
                type = ext,
                width = fileWidth,
                height = fileHeight,
                duration = fileDuration,
                expires = fileExpires,
                sourceId = id,
                sourceIndex = index,
                isRound = round,
                mediaType = f.str("mediaType").ifEmpty { type },
            )
            return entry
        }
    }
}

/**
 * The id that marks a chat read up to [message]: only a settled incoming message that is not a
 * system message qualifies.
 */
@Suppress("UNUSED_PARAMETER")
fun incomingReadId(message: Message, channel: Channel): String? =
    message.id.takeIf { !message.own && !message.system && message.readable }
