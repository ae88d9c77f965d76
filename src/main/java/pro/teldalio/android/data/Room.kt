/*
 * Models one chat-list entry and builds it from a server JSON payload. Room.decode reads the
 * profile first, then picks the chat object by the profile's channel and maps its fields into the
 * constructor. Most fields are plain values, but group, maxUserId, email and the tag and
 * preference flags are inferred from several keys. The getters lastMessageAuthor and
 * callerRecipient then derive display and call data from those stored fields, so the rules used in
 * decode decide what they return.
 */
package pro.teldalio.android.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

@Serializable
data class Room(
    val profile: Profile,
    val chatId: String,
    val name: String,
    val avatar: String = "",
    val unread: Int = 0,
    val group: Boolean = false,
    val pinned: Boolean = false,
    val archived: Boolean = false,
    val blacklisted: Boolean = false,
    val tags: List<Tag> = emptyList(),
    val tagsKnown: Boolean = false,
    val last: Message? = null,
    val manager: Manager? = null,
    val username: String = "",
    val phone: String = "",
    val maxUserId: String = "",
    val chatType: String = "",
    val deleted: Boolean = false,
    val email: String = "",
    val itemName: String = "",
    val itemLink: String = "",
    val chatLink: String = "",
    val participants: List<Manager> = emptyList(),
    val isMuted: Boolean = false,
    val muteForever: Boolean = false,
    val mutedUntil: Long? = null,
    val pinnedOrder: Int? = null,
    @Transient val chatPreferencesKnown: Boolean = false,
) {
    /**
     * Computed on every access and not stored, so it has no backing field and is not serialized.
     */
    val key get() = roomKey(profile.uuid, chatId, profile.platform)
    val channel get() = profile.channel

    /**
     * A group row always gets 2 preview lines. A non-group row gets 1 line when a tag row is shown
     * and 2 lines otherwise.
     */
    fun previewLineLimit(hasTagRow: Boolean): Int =
        if (group || !hasTagRow) 2 else 1

    /** Имя автора последнего сообщения для группового чата. Только для группы.
     * Возвращает `null`, если автора нет. */
    val lastMessageAuthor: String? get() {
        // Lookup order: own message gives "Вы", then the trimmed author, then the name of the
        // participant whose id equals the sender. A blank participant name yields null.
        if (!group) return null
        val lm = last ?: return null
        if (lm.own) return "Вы"
        val raw = lm.author.trim()
        if (raw.isNotEmpty()) return raw
        val fromParticipants = participants.firstOrNull { it.id == lm.sender }?.name
        return fromParticipants?.takeIf { it.isNotBlank() }
    }

    /** Идентификатор получателя для исходящего звонка.
     * TG: chat_id или @username. WZ: телефон в E.164. MAX: только user_id (DM). */
    val callerRecipient: String? get() {
        if (deleted) return null
        if (group) return null
        return when (channel) {
            Channel.TG -> {
                // Только личные чаты: сначала chat_id, иначе @username.
                if (chatType !in listOf("", "user")) null
                else {
                    // Only a positive decimal with no leading zero counts as a chat id, so an id
                    // such as "-100" falls through to the username check.
                    val idValue = chatId.takeIf { it.matches(Regex("[1-9][0-9]*")) }
                    // The username needs a letter first and 4 to 32 characters after an optional
                    // "@". For example, "@ab_cd" passes and "@abc" fails.
                    idValue ?: if (username.matches(Regex("@?[A-Za-z][A-Za-z0-9_]{3,31}"))) username else null
                }
            }
            // After canonicalChat, the result must be 7 to 15 digits that do not start with 0,
            // otherwise it is null.
            Channel.WZ -> canonicalChat(chatId, "wz").takeIf { it.matches(Regex("[1-9][0-9]{6,14}")) }
            Channel.MAX -> maxUserId.takeIf { it.matches(Regex("[1-9][0-9]*")) }
            else -> null
        }
    }

    companion object {
        fun decode(json: JsonObject): Room? {
            val profile = Profile.decode(child(json, "profile"))
            // With no profile uuid or no chat id, the entry is dropped and null is returned.
            if (profile.uuid.isEmpty()) return null

            val chat = when (profile.channel) {
                Channel.WZ -> child(json, "chat")
                Channel.TG, Channel.TGBOT -> child(json, "chat_tg", "chat")
                else -> child(json, "wapi_chat", "chat")
            }
            val id = str(chat, "id", "chat_id")
            if (id.isEmpty()) return null

            val user = child(chat, "user")
            val channelInfo = child(chat, "channel")
            val fullName = listOf(
                str(user, "first_name", "FirstName"),
                str(user, "last_name", "LastName"),
            ).filter { it.isNotEmpty() }.joinToString(" ")
            val title = str(chat, "name", "title")
            // Fallback chain for the name: title, then first and last name joined by a space, then
            // username, then the raw id. A user with only the first name "Ann" gets "Ann".
            val name = title.ifEmpty { fullName }.ifEmpty { str(user, "username", "Username") }.ifEmpty { id }

            val messageSender = child(chat, "last_message_sender")
            val pushname = str(messageSender, "pushname", "name", "username").ifEmpty {
                listOf(str(messageSender, "first_name", "firstName", "FirstName"),
                    str(messageSender, "last_name", "lastName", "LastName"))
                    .filter { it.isNotBlank() }.joinToString(" ")
            }
            // The two branches pass the same two keys in opposite order: WZ lists last_time first,
            // all other channels list last_timestamp first.
            val time = if (profile.channel == Channel.WZ) {
                messageTime(chat, "last_time", "last_timestamp")
            } else {
                messageTime(chat, "last_timestamp", "last_time")
            }
            val msg = Message.decode(
                obj(
                    "_id" to str(chat, "last_message_id"),
                    "content" to str(chat, "last_message_data", "last_message_body"),
                    "type" to str(chat, "last_message_type"),
                    "raw_timestamp" to time,
                    "senderId" to if (flag(child(chat, "last_message_sender"), "isMe")) "myOwnID"
                        else str(child(chat, "last_message_sender"), "id"),
                    "username" to pushname,
                    "delivery_status" to str(chat, "last_message_delivery_status"),
                ),
                profile.uuid, id,
            )
            val assign = child(json, "assignment")
            val participantsJson = array(chat, "participants")
            // email берём из chat.email/chat.address, иначе извлекаем
            // из имени чата (FirstName LastName <user@domain.tld>).
            val emailFromName = name.let {
                Regex("[^\\s<>,;]+@[^\\s<>,;]+").find(it)?.value
            }
            // A negative unread count is clamped to 0.
            val unread = num(chat, "wapi_unread_count").toInt().coerceAtLeast(0)
            return Room(
                profile = profile,
                chatId = id,
                name = name,
                avatar = str(chat, "thumbnail", "avatar", "image"),
                unread = unread,
                group = when {
                    flag(chat, "isGroup") -> true
                    // The type is lowercased, so "Group" and "CHANNEL" also match.
                    str(chat, "type").lowercase() in setOf("group", "chat", "channel") -> true
                    // MAX and MAXBOT chats reach this branch only when isGroup is unset and the
                    // type is not group, chat or channel. They count as groups if the id starts
                    // with "-" or the type is non-empty and not "dialog" in any case. An empty
                    // type with a positive id stays a direct chat.
                    profile.channel in setOf(Channel.MAX, Channel.MAXBOT) -> id.startsWith('-') ||
                        str(chat, "type").isNotEmpty() &&
                        str(chat, "type").uppercase() != "DIALOG"
                    else -> false
                },
                pinned = flag(chat, "is_teldalio_pinned"),
                archived = flag(chat, "is_teldalio_archived"),
                blacklisted = flag(chat, "is_teldalio_blacklisted"),
                tags = array(chat, "teldalio_tags").filterIsInstance<JsonObject>().mapNotNull { Tag.decode(it) },
                tagsKnown = chat["teldalio_tags"] is JsonArray,
                last = msg,
                manager = str(assign, "id", "manager_id").takeIf { it.isNotEmpty() }
                    ?.let { Manager(it, str(assign, "name")) },
                username = str(user, "username", "Username").ifEmpty { str(channelInfo, "username") },
                phone = str(chat, "phone").ifEmpty { str(user, "phone", "Phone") },
                // chat.max_user_id — собеседник в ЛС. Для MAX без него берём
                // user.id или участника, который не я.
                maxUserId = str(chat, "max_user_id").ifEmpty {
                    // Only the "max" platform falls back further. It takes user.id first, then the
                    // first participant whose isMe key is present and false. Participants without
                    // an isMe key are skipped.
                    if (profile.platform == "max") {
                        str(user, "id", "user_id").ifEmpty {
                            val matched = array(chat, "participants").filterIsInstance<JsonObject>()
                                .firstOrNull { it.containsKey("isMe") && !flag(it, "isMe") }
                            if (matched != null) str(matched, "id", "user_id") else ""
                        }
                    } else ""
                },
                chatType = str(chat, "type"),
                deleted = flag(chat, "isDeleted"),
                email = str(chat, "email", "address").ifEmpty { emailFromName ?: "" },
                itemName = str(chat, "item_name"),
                itemLink = str(chat, "item_link"),
                chatLink = str(chat, "chat_link"),
                participants = participantsJson.filterIsInstance<JsonObject>().map { p ->
                    Manager(
                        id = str(p, "id", "user_id"),
                        name = str(p, "name", "first_name", "FirstName").ifEmpty { str(p, "username") },
                    )
                },
                isMuted = flag(json, "is_muted"),
                muteForever = flag(json, "mute_forever"),
                mutedUntil = (json["muted_until"] as? JsonPrimitive)?.longOrNull?.takeIf { it > 0L },
                pinnedOrder = (json["pinned_order"] as? JsonPrimitive)?.intOrNull?.takeIf { it >= 0 },
                chatPreferencesKnown = listOf(
                    "is_muted", "mute_forever", "muted_until", "pinned_order",
                ).any { json.containsKey(it) },
            )
        }
    }
}
