/*
 * Builds reply previews from messages or raw JSON, sorts their attachments into media kinds, and
 * renders preview text. decodeReplyPreview decodes the payload through Message.decode, restores
 * file URLs from an http(s) body, then sets author, sender, id and quote fields. getPreviewText
 * depends on getMediaKind.
 */
package pro.teldalio.android.data

import kotlinx.serialization.json.JsonObject

/**
 * Own messages get the fixed sender "myOwnID"; quote fields are not set here.
 */
fun replyToMessage(
    message: Message,
    author: String = message.author,
    sender: String = if (message.own) "myOwnID" else message.sender,
) = Reply(message.id, author, message.text, sender, message.type, message.files, deleted = message.deleted)

/**
 * Blank author or sender from the source keeps the reply's own value, and quote fields carry over.
 */
fun Reply.enriched(source: Message) = replyToMessage(
    source,
    author = source.author.ifBlank { author },
    sender = (if (source.own) "myOwnID" else source.sender).ifBlank { sender },
).copy(isQuote = isQuote, quoteText = quoteText)

fun Reply.getMediaKind(): ReplyMediaKind? {
    if (deleted || isQuote) return null
    // Several files: all images gives IMAGES, images mixed with videos gives ALBUM, and anything
    // else, such as a PDF among photos, gives FILES.
    if (files.size > 1) return when {
        files.all { it.image } -> ReplyMediaKind.IMAGES
        files.all { it.image || it.video } -> ReplyMediaKind.ALBUM
        else -> ReplyMediaKind.FILES
    }
    val file = files.firstOrNull()
    val token = type.lowercase()
    val voiceMime = setOf("voice", "ptt", "ogg", "oga", "opus", "amr", "audio/ogg", "audio/opus", "audio/amr")
    return when {
        token == "video_note" || file?.videoNote == true -> ReplyMediaKind.ROUND
        // Text after ';' is dropped, so "audio/ogg; codecs=opus" matches. Voice is checked before
        // generic audio, so "audio/mpeg" falls through to AUDIO.
        token in setOf("audio", "voice", "ptt") || file?.type?.lowercase()?.substringBefore(';') in voiceMime || file?.mime?.lowercase()?.substringBefore(';') in voiceMime -> ReplyMediaKind.VOICE
        file?.image == true || token in setOf("image", "photo", "sticker") -> ReplyMediaKind.IMAGE
        file?.mime?.startsWith("audio/") == true -> ReplyMediaKind.AUDIO
        file?.video == true || token in setOf("video", "webm") -> ReplyMediaKind.VIDEO
        file?.audio == true -> ReplyMediaKind.AUDIO
        // A lone unmatched file still counts as FILE; no file and an unknown type give null.
        file != null || token in setOf("document", "file", "attachment") -> ReplyMediaKind.FILE
        else -> null
    }
}

fun Reply.getPreviewText(): String {
    if (deleted) return "Сообщение удалено"
    if (isQuote && quoteText.isNotBlank()) return quoteText.plain()
    val kind = getMediaKind() ?: return text.plain().ifBlank { "Сообщение" }
    if (kind == ReplyMediaKind.VOICE) return kind.title
    val caption = text.plain().trim()
    val technical = files.flatMap { listOf(it.name, it.url, it.type) } + type // имя, ссылка и тип файла не считаются подписью
    // An image captioned with its own file name shows only the title, while "Hi" gives the title,
    // a newline and "Hi".
    return if (caption.isBlank() || caption in technical) kind.title else "${kind.title}\n$caption"
}

fun decodeReplyPreview(raw: JsonObject, profile: String, chat: String): Reply {
    val nestedKeys = setOf("reply_message", "replyMessage")
    // Nested reply keys are removed before decoding.
    val payload = JsonObject(raw.filterKeys { it !in nestedKeys })
    val base = Message.decode(payload, profile, chat)
    val body = raw.str("body").takeIf { it.startsWith("https://") || it.startsWith("http://") }
    // Blank file URLs take the body URL, and the caption becomes the text.
    val recovered = if (body != null && base.files.isNotEmpty() && base.files.all { it.url.isBlank() || it.url == body }) {
        base.copy(text = raw.str("caption"), files = base.files.map { file -> file.copy(url = file.url.ifBlank { body }) })
    } else base
    val nestedAuthor = raw.str("author", "manager_name", "contact_name", "username", "senderName", "sender_name").ifBlank { recovered.author }
    val nestedSender = raw.str("senderId", "from", "sender_id").ifBlank { recovered.sender }
    return replyToMessage(recovered, nestedAuthor, nestedSender).copy(
        id = raw.str("id", "_id", "message_id", "stanzaId", "stanza_id", "stanzaID"),
        isQuote = raw.flag("is_quote", raw.flag("isQuote")),
        quoteText = raw.str("quote_text", "quoteText"),
    )
}
