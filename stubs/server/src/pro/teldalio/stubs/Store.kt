// Stand-in for the Teldalio backend (stubs/server): the in-memory state of the replacement server,
// seeded from stubs/server/seed.json. Not part of the app.
package pro.teldalio.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

fun JsonObject.s(vararg keys: String): String =
    keys.firstNotNullOfOrNull { (this[it] as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotEmpty) }.orEmpty()
fun JsonObject.o(key: String): JsonObject = this[key] as? JsonObject ?: JsonObject(emptyMap())
fun JsonObject.a(key: String): JsonArray = this[key] as? JsonArray ?: JsonArray(emptyList())
fun JsonObject.b(key: String, default: Boolean = false): Boolean =
    (this[key] as? JsonPrimitive)?.let { it.booleanOrNull ?: it.contentOrNull?.let { c -> c == "1" || c == "true" } } ?: default
fun JsonObject.l(key: String): Long = (this[key] as? JsonPrimitive)?.let { it.longOrNull ?: it.doubleOrNull?.toLong() } ?: 0L
fun JsonObject.d(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull

fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(value.map(::json))
    else -> JsonPrimitive(value.toString())
}

fun j(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to json(it.second) })

fun now(): Long = System.currentTimeMillis() / 1000

val random = SecureRandom()
fun hex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
fun sha256(text: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())

/** WhatsApp ids are compared without their @c.us / @s.whatsapp.net suffix. */
fun canonical(id: String): String = id.removeSuffix("@c.us").removeSuffix("@s.whatsapp.net")

class Fail(val code: Int, val detail: String) : Exception(detail)

class Account(
    val id: String,
    val email: String,
    val password: String,
    val name: String,
    val superuser: Boolean,
    val admin: Boolean,
    val oauth: Boolean,
    val profiles: List<String>,
    var settings: JsonObject,
)

class Profile(val uuid: String, val token: String, val platform: String, val name: String, val phone: String, var active: Boolean) {
    fun json() = j("uuid" to uuid, "token" to token, "platform" to platform, "name" to name, "phone" to phone)
}

class StoredFile(val id: String, val name: String, val mime: String, val bytes: ByteArray, val width: Int = 0, val height: Int = 0, val duration: Long = 0)

class Msg(
    val id: String,
    var taskId: String,
    val type: String,
    var text: String,
    val own: Boolean,
    val sender: String,
    val senderName: String,
    val time: Long,
    val files: List<StoredFile> = emptyList(),
    var status: String = "read",
    var edited: Boolean = false,
    var deleted: Boolean = false,
    val reactions: MutableMap<String, MutableSet<String>> = linkedMapOf(),
    val reply: Msg? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val contactName: String = "",
    val contactPhone: String = "",
    val subject: String = "",
    var transcription: String = "",
    var groupId: String = "",
)

class Chat(
    val profile: Profile,
    val id: String,
    var name: String,
    val group: Boolean,
    val type: String,
    val phone: String,
    val username: String,
    val email: String,
    val created: Long,
) {
    var unread = 0
    var pinned = false
    var archived = false
    var blacklisted = false
    val tags = linkedSetOf<String>()
    var manager: String? = null
    var muted = false
    var muteForever = false
    var mutedUntil: Long? = null
    var pinnedOrder: Int? = null
    val messages = mutableListOf<Msg>()
    val pins = mutableListOf<JsonObject>()
    val key get() = "${profile.uuid}__${canonical(id)}"
    val lastTime get() = messages.maxOfOrNull { it.time } ?: created
}

class Call(val id: String, val profile: Profile, val peer: String, val expires: Long) {
    val revision = 1L
    var status = "ringing"
    var grant = ""
    var owner = ""
}

class Story(
    val profile: Profile,
    val authorId: String,
    val authorName: String,
    val id: Long,
    val caption: String,
    val date: Long,
    val expires: Long,
    val file: StoredFile,
    val own: Boolean,
    val protected: Boolean,
) {
    var seen = false
    var liked = false
    var views = 0
    val replies = mutableListOf<String>()
}

class Task(val id: String, val profile: Profile, val command: String, val storyId: Long)

/** Everything the server knows, held in memory. */
class Store(seed: JsonObject, private val dir: File) {
    private val start = now()
    val accounts = linkedMapOf<String, Account>()
    val profiles = linkedMapOf<String, Profile>()
    val chats = mutableListOf<Chat>()
    val tags = linkedMapOf<String, JsonObject>()
    val templates = linkedMapOf<Long, JsonObject>()
    val managers = mutableListOf<JsonObject>()
    val files = linkedMapOf<String, StoredFile>()
    val sessions = linkedMapOf<String, Account>()
    val idempotency = linkedMapOf<String, JsonObject>()
    val devices = linkedMapOf<String, JsonObject>()
    val calls = linkedMapOf<String, Call>()
    val stories = mutableListOf<Story>()
    val tasks = linkedMapOf<String, Task>()
    val oauthCodes = linkedMapOf<String, Pair<String, Account>>()
    val linkSecret = hex(16)
    var pinnedOrderRevision = 0L
    private var counter = 1000L

    fun nextId(prefix: String) = "$prefix-${++counter}"

    init {
        seed.a("tags").map { it as JsonObject }.forEach { tags[it.s("id")] = it }
        seed.a("templates").map { it as JsonObject }.forEach { templates[it.l("id")] = it }
        seed.a("managers").forEach { managers += it as JsonObject }
        seed.a("profiles").map { it as JsonObject }.forEach {
            profiles[it.s("uuid")] = Profile(it.s("uuid"), it.s("token"), it.s("platform"), it.s("name"), it.s("phone"), it.b("active", true))
        }
        seed.a("accounts").map { it as JsonObject }.forEach {
            accounts[it.s("email")] = Account(
                id = it.s("id"), email = it.s("email"), password = it.s("password"), name = it.s("name"),
                superuser = it.b("superuser"), admin = it.b("admin"), oauth = it.b("oauth"),
                profiles = it.a("profiles").map { p -> (p as JsonPrimitive).content },
                settings = it.o("settings"),
            )
        }
        seed.a("chats").map { it as JsonObject }.forEach { c ->
            val chat = Chat(
                profile = profiles.getValue(c.s("profile")), id = c.s("id"), name = c.s("name"), group = c.b("group"),
                type = c.s("type"), phone = c.s("phone"), username = c.s("username"), email = c.s("email"),
                created = start - c.l("minutes_ago") * 60,
            )
            chat.unread = c.l("unread").toInt()
            chat.pinned = c.b("pinned")
            chat.archived = c.b("archived")
            chat.blacklisted = c.b("blacklisted")
            chat.tags += c.a("tags").map { (it as JsonPrimitive).content }
            chat.manager = c.s("manager").ifEmpty { null }
            c.a("messages").map { it as JsonObject }.forEach { m ->
                val msg = Msg(
                    id = m.s("id"), taskId = "", type = m.s("type").ifEmpty { "text" }, text = m.s("text"),
                    own = m.b("own"), sender = if (m.b("own")) "me" else m.s("sender").ifEmpty { chat.id },
                    senderName = m.s("sender_name").ifEmpty { if (m.b("own")) "" else chat.name },
                    time = start - m.l("minutes_ago") * 60,
                    files = m.a("files").map { seedFile(it as JsonObject) },
                    status = m.s("status").ifEmpty { "read" },
                    reply = m.s("reply_to").let { r -> chat.messages.firstOrNull { it.id == r } },
                    latitude = m.d("latitude"), longitude = m.d("longitude"),
                    contactName = m.s("contact_name"), contactPhone = m.s("contact_phone"), subject = m.s("subject"),
                )
                m.o("reactions").forEach { (emoji, users) -> msg.reactions[emoji] = (users as JsonArray).map { (it as JsonPrimitive).content }.toMutableSet() }
                chat.messages += msg
            }
            c.a("pinned_messages").forEach { id -> chat.messages.first { it.id == (id as JsonPrimitive).content }.let { chat.pins += messageJson(chat, it) } }
            chats += chat
        }
        seed.a("stories").map { it as JsonObject }.forEach { s ->
            val profile = profiles.getValue(s.s("profile"))
            val date = start - s.l("minutes_ago") * 60
            stories += Story(
                profile, s.s("author_id"), s.s("author_name"), s.l("id"), s.s("caption"), date, date + 86_400,
                addFile(image("story-${s.l("id")}.png", s.s("color"), 360, 640)), s.b("own"), s.b("protected"),
            ).also { it.seen = s.b("seen"); it.views = s.l("views").toInt() }
        }
    }

    private fun seedFile(f: JsonObject): StoredFile = addFile(
        when {
            f.s("color").isNotEmpty() -> image(f.s("name"), f.s("color"), 480, 320)
            f.l("tone_seconds") > 0 -> tone(f.s("name"), f.l("tone_seconds").toInt())
            f.s("path").isNotEmpty() -> StoredFile(hex(8), f.s("name"), f.s("mime"), File(dir, f.s("path")).readBytes())
            else -> StoredFile(hex(8), f.s("name"), f.s("mime").ifEmpty { "text/plain" }, f.s("text").toByteArray())
        },
    )

    fun addFile(file: StoredFile): StoredFile = file.also { files[it.id] = it }

    /** A link to a stored file that stops working at [expires]. */
    fun link(file: StoredFile, expires: Long): String {
        val name = java.net.URLEncoder.encode(file.name, "UTF-8").replace("+", "%20")
        return "https://messenger-api.example/files/${file.id}/$name?expires=$expires&sig=${signature(file.id, expires)}"
    }

    fun signature(id: String, expires: Long) = sha256("$linkSecret:$id:$expires").take(8).joinToString("") { "%02x".format(it) }

    fun account(token: String): Account? = sessions[token]
        ?: profiles.values.firstOrNull { it.token.isNotEmpty() && it.token == token }
            ?.let { p -> accounts.values.firstOrNull { p.uuid in it.profiles } }

    fun profileOf(account: Account, uuid: String): Profile =
        profiles[uuid]?.takeIf { it.uuid in account.profiles } ?: throw Fail(403, "Профиль недоступен")

    fun chat(profile: Profile, id: String): Chat =
        chats.firstOrNull { it.profile == profile && canonical(it.id) == canonical(id) } ?: throw Fail(404, "Чат не найден")

    fun roomJson(chat: Chat): JsonObject {
        val last = chat.messages.maxByOrNull { it.time }
        val platform = chat.profile.platform
        val chatKey = when (platform) { "wz" -> "chat"; "tg", "tgbot" -> "chat_tg"; else -> "wapi_chat" }
        val body = j(
            "id" to chat.id,
            "name" to chat.name,
            "type" to chat.type,
            "isGroup" to chat.group,
            "phone" to chat.phone,
            "email" to chat.email,
            "user" to j("username" to chat.username),
            "max_user_id" to if (platform == "max" && !chat.group) chat.id else "",
            "thumbnail" to "https://messenger-api.example/img/${avatarColor(chat.id)}.png",
            "wapi_unread_count" to chat.unread,
            "last_message_id" to last?.id,
            "last_message_data" to last?.let { if (it.deleted) "" else it.text },
            "last_message_type" to last?.type,
            (if (platform == "wz") "last_time" else "last_timestamp") to chat.lastTime,
            "last_message_sender" to j("isMe" to (last?.own == true), "id" to last?.sender, "pushname" to last?.senderName),
            "last_message_delivery_status" to last?.status,
            "is_teldalio_pinned" to chat.pinned,
            "is_teldalio_archived" to chat.archived,
            "is_teldalio_blacklisted" to chat.blacklisted,
            "teldalio_tags" to chat.tags.mapNotNull { tags[it] },
            "participants" to if (chat.group) chat.messages.filter { !it.own }.distinctBy { it.sender }
                .map { j("id" to it.sender, "name" to it.senderName) } else emptyList<JsonObject>(),
        )
        return j(
            "profile" to chat.profile.json(),
            chatKey to body,
            "assignment" to chat.manager?.let { id -> managers.firstOrNull { it.s("id") == id } ?: j("id" to id) },
            "is_muted" to chat.muted,
            "mute_forever" to chat.muteForever,
            "muted_until" to chat.mutedUntil,
            "pinned_order" to chat.pinnedOrder,
        )
    }

    fun messageJson(chat: Chat, m: Msg, expires: Long = now() + 3600): JsonObject = j(
        "id" to m.id,
        "profile_id" to chat.profile.uuid,
        "chat_id" to chat.id,
        "task_id" to m.taskId,
        "grouped_id" to m.groupId,
        "type" to m.type,
        "content" to m.text,
        "fromMe" to m.own,
        "senderId" to if (m.own) "myOwnID" else m.sender,
        "senderName" to m.senderName,
        "raw_timestamp" to m.time,
        "delivery_status" to m.status,
        "edited" to m.edited,
        "deleted" to m.deleted,
        "subject" to m.subject,
        "transcription" to m.transcription,
        "files" to m.files.map { fileJson(it, expires) },
        "reactions" to m.reactions.filterValues { it.isNotEmpty() },
        "reply_message" to m.reply?.let { j("id" to it.id, "content" to it.text, "type" to it.type, "senderName" to it.senderName, "fromMe" to it.own) },
        "location" to if (m.latitude != null) j("latitude" to m.latitude, "longitude" to m.longitude) else null,
        "contact" to if (m.contactName.isNotEmpty() || m.contactPhone.isNotEmpty()) j("display_name" to m.contactName, "phone" to m.contactPhone) else null,
    )

    fun fileJson(f: StoredFile, expires: Long) = j(
        "url" to link(f, expires), "file_name" to f.name, "mimetype" to f.mime, "expire" to expires,
        "width" to f.width, "height" to f.height, "duration" to f.duration, "size" to f.bytes.size,
    )

    companion object {
        fun load(dir: File = File(System.getProperty("teldalio.stubs", "stubs"))): Store =
            Store(Json.parseToJsonElement(File(dir, "server/seed.json").readText()) as JsonObject, dir)

        fun avatarColor(id: String) = "%06x".format(id.hashCode() and 0x7f7f7f or 0x404040)

        private val pngs = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()

        /** A plain placeholder picture: one solid colour. */
        fun png(color: String, width: Int, height: Int): ByteArray = pngs.getOrPut("$color:$width:$height") {
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            val g = image.createGraphics()
            g.color = Color(color.removePrefix("#").toInt(16))
            g.fillRect(0, 0, width, height)
            g.dispose()
            ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }

        fun image(name: String, color: String, width: Int, height: Int) =
            StoredFile(hex(8), name, "image/png", png(color, width, height), width, height)

        /** A plain placeholder sound: a 440 Hz tone, 48 kHz mono WAV. */
        fun tone(name: String, seconds: Int): StoredFile {
            val samples = 48_000 * seconds
            val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
            buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(1).putInt(48_000).putInt(96_000).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(samples * 2)
            repeat(samples) { buffer.putShort((sin(2 * PI * 440 * it / 48_000) * 8000).toInt().toShort()) }
            return StoredFile(hex(8), name, "audio/wav", buffer.array(), duration = seconds.toLong())
        }

        fun newCallId(): String = UUID.randomUUID().toString()
    }
}
